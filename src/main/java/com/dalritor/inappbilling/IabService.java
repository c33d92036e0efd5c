/*
 * Wraps IabHelper in-app billing so that callers can poll for results instead of using callbacks.
 * Each asynchronous step (setup, inventory query, purchase, consume) is started by one method, and
 * its listener stores a finished flag, a response code and the Purchase in fields that the getters
 * read. inAppBillingInit creates the helper and starts setup, and a successful setup starts the
 * inventory query by itself. After that, startPurchaseFlow or checkInventoryPurchase fills
 * mPurchase, and startConsume consumes it. The Activity must pass its results to
 * handleActivityResult for a purchase to finish. inAppBillingRelease disposes of the helper and
 * clears the stored state.
 */
package com.dalritor.inappbilling;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dalritor.inappbilling.debug.Debug;
import com.dalritor.inappbilling.util.IabHelper;
import com.dalritor.inappbilling.util.IabResult;
import com.dalritor.inappbilling.util.Inventory;
import com.dalritor.inappbilling.util.Purchase;

public class IabService {
	// Debug tag, for logging
	static final String TAG = "IabService";

	// SKU for the consumable item
	static final String SKU_GAS = "gas";

	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;

	// The helper object
	private IabHelper mIabHelper = null;

	/**
	 * Makes inAppBillingInit create the helper only once per instance, since nothing shown resets
	 * this flag.
	 */
	private boolean mIsInit = false;

	// 在庫情報
	private Inventory mInventory = null;
	private boolean mInventoryFinished = false;

	// 購入情報
	private Purchase mPurchase = null;
	private boolean mPurchaseFinished = false;
	/**
	 * Holds IabResult.getResponse of the last finished purchase, and 0 while one is running.
	 */
	private int mPurchaseResult = 0;
	private boolean mConsumeFinished = false;
	private int mConsumeResult = 0;
	private Purchase mConsumePurchase = null;
	/**
	 * True only after a successful setup, whereas getSetupFinished asks the helper whether setup
	 * finished.
	 */
	private boolean mSetupResult = false;

	// 購入開始時に渡したデベロッパーペイロード
	private String mDeveloperPayload = null;

	/** デベロッパーペイロードを確認する（購入開始時に渡した値と一致するか） **/
	boolean verifyDeveloperPayload(Purchase p) {
		if (p == null) {
			return false;
		}
		String payload = p.getDeveloperPayload();
		// A null on either side counts the same as an empty payload, so a null key matches a
		// purchase with no payload, and any other difference fails.
		String expected = (mDeveloperPayload == null) ? "" : mDeveloperPayload;

		return expected.equals(payload == null ? "" : payload);
	}

	// Callback for when a purchase is finished
	/** 購入終了時表示用のリスナ **/
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Debug.log(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			// Set before the checks so that a poller sees the end even after a failure or a
			// rejected payload; in both of those cases mPurchase stays null and checkPurchase
			// returns false.
			mPurchaseFinished = true;
			mPurchaseResult = result.getResponse();
			if (result.isFailure()) {
				Debug.log(TAG, "Error purchasing: " + result);

				return;
			}
			if (!verifyDeveloperPayload(purchase)) {
				Debug.log(TAG, "Error purchasing. Authenticity verification failed.");

				return;
			}

			Debug.log(TAG, "Purchase successful.");

			mPurchase = purchase;
		}
	};

	// Listener that's called when we finish querying the items and
	// subscriptions we own
	/** 所持品の問い合わせを行う完了時のリスナ **/
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Debug.log(TAG, "在庫の問い合わせ終了");

			// Set on failure as well; mInventory then keeps its earlier value, which is null after
			// a release.
			mInventoryFinished = true;

			if (result.isFailure()) {
				return;
			} else {
				Debug.log(TAG, "在庫の問い合わせが成功しました");
				mInventory = inventory;
			}
		}
	};

	// Called when consumption is complete
	/** 消費終了時表示用リスナ **/
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Debug.log(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

			mConsumeFinished = true;
			mConsumeResult = result.getResponse();

			if (result.isSuccess()) {
				Debug.log(TAG, "Consumption successful. Provisioning.");
				// Clearing mPurchase means a second startConsume reports no purchase instead of
				// consuming it again; the consumed purchase stays readable through the
				// getConsumePurchase getters.
				mPurchase = null;
				mConsumePurchase = purchase;
			} else {
				Debug.log(TAG, "Error while consuming: " + result);
			}

			Debug.log(TAG, "End consumption flow.");
			Debug.log(TAG, "ConsumeResult = " + mConsumeResult);
		}
	};

	/** 課金初期化関数 **/
	public void inAppBillingInit(Context context, String license_key) {
		if (!mIsInit) {
			// Create the helper, passing it our context and the public key to verify signatures with
			// ヘルパーの作成。ここではコンテキストと公開鍵を引数に渡している
			mIabHelper = new IabHelper(context, license_key);
			mIsInit = true;

			// Start setup. This is asynchronous and the specified listener
			// will be called once setup completes.
			startSetup();
		}
	}

	/** セットアップ開始 **/
	public void startSetup() {
		// A helper that has already finished setup is not set up again.
		if (getSetupFinished() == false) {
			mSetupResult = false;

			mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				@Override
				public void onIabSetupFinished(IabResult result) {
					// On failure mSetupResult stays false and no inventory query is started.
					if (result.isSuccess()) {
						mSetupResult = true;

						/** 問い合わせ開始 **/
						startInventorySetup();
					}
				}
			});
		}
	}

	/** 在庫の問い合わせ開始 **/
	public void startInventorySetup() {
		// Reset so that getInventoryFinished stays false until the listener runs.
		mInventoryFinished = false;

		/** 問い合わせ開始 **/
		mIabHelper.queryInventoryAsync(mGotInventoryListener);
	}

	/** 後処理 */
	public void inAppBillingRelease() {
		if (mIabHelper != null)
			mIabHelper.dispose();

		// 変数初期化
		mInventoryFinished = false;
		mPurchaseFinished = false;
		mConsumeFinished = false;
		mSetupResult = false;
		mPurchase = null;
		mConsumePurchase = null;
		mInventory = null;
		mIabHelper = null;
	}

	/** 購入開始 **/
	public void startPurchaseFlow(Activity activity, String item_sku, int request_code, String key) {
		/** 前回の購入情報をクリア **/
		mPurchase = null;

		mPurchaseFinished = false;
		mPurchaseResult = 0;
		// Kept so that verifyDeveloperPayload can compare the payload returned with the purchase
		// against this key.
		mDeveloperPayload = key;

		/** 購入を実行する **/
		mIabHelper.launchPurchaseFlow(activity, item_sku, request_code,
				mPurchaseFinishedListener, key);
	}

	/** 購入確認 **/
	public boolean checkPurchase() {
		if (mPurchase != null) {
			return true;
		}
		return false;
	}

	/** 消費開始 **/
	public void startConsume() {
		// With no purchase, this reports completion at once with result code 6 and no consumed
		// purchase, without calling the helper.
		if (mPurchase == null) {
			mConsumeFinished = true;
			mConsumePurchase = null;
			// 購入情報が無い場合はエラーコードを設定
			mConsumeResult = 6;
			return;
		}

		mConsumeFinished = false;
		mConsumeResult = 0;

		// Consume the purchase.
		mIabHelper.consumeAsync(mPurchase, mConsumeFinishedListener);
		return;
	}

	/** 在庫の購入を確認 **/
	public boolean checkInventoryPurchase(String product_sku) {
		// Replaces mPurchase with the inventory record, or with null when there is no inventory or
		// no purchase for that SKU, so a later startConsume acts on this item.
		mPurchase = getInventoryPurchase(product_sku);
		if (mPurchase != null) {
			return true;
		}
		return false;
	}

	/* Helpers */

	/** 在庫の購入を取得 **/
	protected Purchase getInventoryPurchase(String product_sku) {
		if (mInventory == null) {
			return null;
		}

		/** プロダクトレコードの取得 **/
		Purchase obj = mInventory.getPurchase(product_sku);

		return obj;
	}

	/** 取得したJSONを文字列で取得する **/
	public String getPurchaseString() {
		// Expects mPurchase to be set, that is, checkPurchase or checkInventoryPurchase returned
		// true.
		return mPurchase.getOriginalJson();
	}

	/** 署名を取得する **/
	public String getPurchaseSignature() {
		return mPurchase.getSignature();
	}

	/** 購入時の注文IDを取得する **/
	public String getPurchaseOrderId() {
		return mPurchase.getOrderId();
	}

	/** コンシューム後のJSONを文字列で取得する **/
	public String getConsumePurchaseString() {
		// Expects a successful consume, which is what sets mConsumePurchase.
		return mConsumePurchase.getOriginalJson();
	}

	/** コンシューム後の購入時の注文IDを取得する **/
	public String getConsumePurchaseOrderId() {
		return mConsumePurchase.getOrderId();
	}

	public boolean getInAppSupported() {
		// Returns false before init and after release, when there is no helper.
		if (mIabHelper == null) {
			return false;
		}
		return mIabHelper.inAppSupported();
	}

	/** サブスクリプションサポート確認 **/
	public boolean getSubscriptionsSupported() {
		if (mIabHelper == null) {
			return false;
		}
		return mIabHelper.subscriptionsSupported();
	}

	public boolean getInventoryFinished() {
		return mInventoryFinished;
	}

	public boolean getPurchaseFinished() {
		return mPurchaseFinished;
	}

	public int getPurchaseResult() {
		return mPurchaseResult;
	}

	public boolean getConsumeFinished() {
		return mConsumeFinished;
	}

	public int getConsumeResult() {
		return mConsumeResult;
	}


	public boolean getSetupFinished() {
		if (mIabHelper == null) {
			return false;
		}
		return mIabHelper.isSetup();
	}

	public boolean getSetupResult() {
		return mSetupResult;
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (mIabHelper == null) {
			return false;
		}
		// The helper decides whether this result belongs to its purchase flow, and only then calls
		// mPurchaseFinishedListener.
		return mIabHelper.handleActivityResult(requestCode, resultCode, data);

	}
}
