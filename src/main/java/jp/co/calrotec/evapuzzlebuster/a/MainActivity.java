/*
 * Starts the app's helpers in onCreate: push registration through CGMDataMan, billing through
 * IabService with LICENSE_KEY, the Google account profile fetch, and a banner update on its own
 * thread. While in front it keeps push notifications hidden. It passes activity results to billing
 * first and releases billing when destroyed.
 */
package jp.co.calrotec.evapuzzlebuster.a;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dalritor.google_account.GoogleAccount;
import com.dalritor.inappbilling.IabService;

import jp.co.calrotec.adhelper.CoraboBannerItemManager;

/**
 * 起動Activity: プッシュ登録、課金、Googleプロフィール取得、コラボバナーを開始する
 */
public class MainActivity extends Activity {
	// 課金の公開鍵 (実際の鍵に置き換える。このままでは購入の署名確認が通らない)
	public static final String LICENSE_KEY = "YOUR_LICENSE_KEY";

	public IabService _iabService;
	public GoogleAccount _googleAccount;
	public CoraboBannerItemManager _bannerManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CGMDataMan.init(this);

		_iabService = new IabService();
		_iabService.inAppBillingInit(this, LICENSE_KEY);

		_googleAccount = new GoogleAccount();
		_googleAccount.initialize(this);
		_googleAccount.execute();

		_bannerManager = new CoraboBannerItemManager();
		new Thread(new Runnable() {
			public void run() {
				_bannerManager.update();
			}
		}).start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// While the activity is in front, new push messages aren't shown and the current one is
		// removed; onPause lets them show again.
		CGMDataMan.pauseAndClearNotification();
	}

	@Override
	protected void onPause() {
		super.onPause();
		CGMDataMan.restartNotification();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results that billing doesn't claim reach the default handling.
		if (!_iabService.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		_iabService.inAppBillingRelease();
		super.onDestroy();
	}
}
