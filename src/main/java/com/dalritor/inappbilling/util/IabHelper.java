/*
 * Binds to the store's billing service and checks what it supports. It then runs inventory
 * queries, purchase flows and consumes against it, and checks every purchase it hands out against
 * the RSA public key given to the constructor. startSetup must have connected before the other
 * calls, since they use mService directly; dispose ends the helper's use. Queries and consumes
 * each start a thread and return their IabResult on the main thread through mHandler. A purchase
 * flow starts the store's screen and ends when the activity result reaches handleActivityResult,
 * which matches it by mRequestCode and mPurchaseListener.
 */
package com.dalritor.inappbilling.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.dalritor.inappbilling.debug.Debug;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Talks to the store's billing service (API version 3). Each purchase, from the purchase flow
 * and from the inventory alike, must carry the store's RSA signature made with the key that
 * belongs to the public key given here; an unsigned or wrongly signed one is refused.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String ITEM_TYPE_SUBS = "subs";

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * Negative, so they can't be mistaken for the store's response codes above (0, 1 and 3).
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Tied to the main looper in the field initializer, so the helper may be built on any thread
	 * and the async callbacks still run on the main thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Set when the service connects and cleared on disconnect and dispose; the query, purchase and
	 * consume methods call it with no null check.
	 */
	private IInAppBillingService mService = null;
	private ServiceConnection mServiceConn = null;
	/**
	 * True only after both the in-app check and the subscriptions check ran without a
	 * RemoteException; a failed subscriptions check still allows it.
	 */
	private boolean mSetupDone = false;
	private boolean mInAppSupported = false;
	private boolean mSubscriptionsSupported = false;
	/**
	 * Set together with mPurchaseListener by launchPurchaseFlow; handleActivityResult claims a
	 * result only when its request code matches and a listener is pending.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener = null;

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	/** Binds to the store's billing service and asks it what it supports. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// The listener is called once from onServiceConnected, with the first failure met or with
		// success; a bind that fails at once reports before startSetup returns.
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// A null binder, or a binder for which queryLocalInterface finds no interface for
				// the descriptor, is reported as billing unavailable.
				mService = (service == null) ? null
						: (IInAppBillingService) service.queryLocalInterface(IInAppBillingService.DESCRIPTOR);
				if (mService == null) {
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
							"Billing service unavailable on device."));
					return;
				}
				String packageName = mContext.getPackageName();
				try {
					// In-app support for API 3 is required: any non-zero answer ends setup with
					// that code and leaves mSetupDone false.
					int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
						return;
					}
					mInAppSupported = true;
					// Subscriptions are optional: a non-zero answer only makes
					// subscriptionsSupported false, and setup still succeeds.
					mSubscriptionsSupported = mService.isBillingSupported(API_VERSION, packageName,
							ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
					mSetupDone = true;
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
							"RemoteException while setting up in-app billing."));
					return;
				}
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// When bindService returns false no connection will come, so the connection is dropped
		// (dispose then has nothing to unbind) and the listener hears at once.
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	public boolean isSetup() {
		return mSetupDone;
	}

	public boolean inAppSupported() {
		return mInAppSupported;
	}

	public boolean subscriptionsSupported() {
		return mSubscriptionsSupported;
	}

	/** Unbinds from the store. The helper can't be used after this. */
	public void dispose() {
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		mSetupDone = false;
		// Clearing the pending listener makes any later handleActivityResult return false.
		mPurchaseListener = null;
	}

	/** Asks the store for the items owned, off the main thread; the listener is called on it. */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		// inv is filled on this thread and read by the listener only after the post, on the main
		// thread.
		new Thread(new Runnable() {
			public void run() {
				final Inventory inv = new Inventory();
				IabResult result;
				try {
					// Only in-app items are asked for, with a null continuation token.
					Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
					int response = owned.getInt("RESPONSE_CODE");
					ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					// A failed code is reported before missing lists are checked; with OK but
					// either list missing, the result is IABHELPER_BAD_RESPONSE. On every failure
					// path the inventory stays empty.
					if (response != BILLING_RESPONSE_RESULT_OK) {
						result = new IabResult(response, "Error refreshing inventory.");
					} else if (data == null || signatures == null) {
						result = new IabResult(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() is missing data.");
					} else {
						// Entries are paired by index, and one whose signature fails is left out
						// while the refresh still reports OK. For example, three entries with one
						// bad signature give OK and two purchases, when their SKUs differ.
						for (int i = 0; i < data.size(); i++) {
							Purchase purchase = verifiedPurchase(data.get(i), signatures.get(i));
							if (purchase != null) {
								inv.addPurchase(purchase);
							}
						}
						result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
					}
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while refreshing inventory.");
				}
				final IabResult finalResult = result;
				mHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(finalResult, inv);
					}
				});
			}
		}).start();
	}

	/** Asks the store for its buy screen and starts it for a result with the request code. */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		try {
			// extraData is passed as the buy intent's developer payload, which Purchase reads back
			// as developerPayload.
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
					ITEM_TYPE_INAPP, extraData);
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			// A refusal here is reported at once, and mRequestCode and mPurchaseListener keep
			// their earlier values.
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Stored before the screen starts so the answer can be matched. A new flow replaces
			// one still pending, and the earlier flow's answer then goes to this listener.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			// The screen never started, so the pending flow is cleared before reporting.
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
					"Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * Reads the store's answer to the purchase flow started with this request code. Returns false
	 * when the result is not that flow's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Not claimed when the code differs or no flow is pending (none launched, already
		// answered, or disposed); the caller then passes the result on.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before any listener call, so each flow is answered once and a repeated result
		// returns false.
		mPurchaseListener = null;
		// No data counts as the user leaving the screen; with data, a missing RESPONSE_CODE counts
		// as OK.
		int response = (data == null) ? BILLING_RESPONSE_RESULT_USER_CANCELED
				: data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		// A non-OK activity result overrides an OK code. For example, RESULT_CANCELED with no
		// RESPONSE_CODE gives 0, which becomes 1 and is reported as not completed; a store error
		// code is kept as it is.
		if (resultCode != Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			response = BILLING_RESPONSE_RESULT_USER_CANCELED;
		}
		if (response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Purchase not completed."), null);
			return true;
		}
		// data can't be null here, since null data already ended with code 1.
		Purchase purchase = verifiedPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"),
				data.getStringExtra("INAPP_DATA_SIGNATURE"));
		// A bad signature and unreadable data both come back null and are reported as
		// IABHELPER_VERIFICATION_FAILED.
		if (purchase == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
					"Signature verification failed."), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		}
		return true;
	}

	/** Consumes the purchase off the main thread; the listener is called on it. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				try {
					// The store finds the purchase by its token; its response code is passed on
					// unchanged, and the listener gets the same Purchase back.
					int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
							? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
				}
				final IabResult finalResult = result;
				mHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}).start();
	}

	/** The purchase, when the signature is the store's for this data; null otherwise. */
	private Purchase verifiedPurchase(String data, String signature) {
		try {
			// The key is decoded on every call. If it isn't valid Base64 or an X.509 RSA key, the
			// exception is caught below and every purchase is refused.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			// The signature covers the UTF-8 bytes of the JSON exactly as received; null data
			// throws NullPointerException here, which is caught below.
			verifier.update(data.getBytes(StandardCharsets.UTF_8));
			// Parsing happens only after the signature verifies, and a JSONException from the
			// Purchase constructor also gives null.
			if (verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
				return new Purchase(data, signature);
			}
		} catch (JSONException | RuntimeException | GeneralSecurityException e) {
			Debug.log(TAG, "Purchase refused: " + e);
			return null;
		}
		Debug.log(TAG, "Purchase signature verification failed.");
		return null;
	}
}
