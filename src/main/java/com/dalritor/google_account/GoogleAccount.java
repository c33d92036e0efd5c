/*
 * Finds the device's Google accounts and fetches the profile of the first one through a
 * GetUserProfile task, which it polls. Callers use initialize with an Activity, then execute, then
 * call sync until it returns true, then read isError, getName and getID. The state goes from IDLE
 * to SYNC once run has started the task, and to END when sync sees the task finished. Until a task
 * exists, isError returns true and the getters return fixed placeholder strings.
 */
package com.dalritor.google_account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.util.Log;

/**
 * Googleアカウント情報を取得するクラス
 */
public class GoogleAccount implements Runnable {

	private static final String TAG = "GoogleAccount";

	// 定数
	// 認証エラーからの回復リクエストを識別するためのコード
	private static final int REQUEST_CODE_RECOVER_FROM_AUTH_ERROR = 1001;
	// プロフィール取得用のアクセスリクエストスコープ
	private static final String SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile";

	// 状態定義
	public static enum STATE {IDLE, SYNC, END};

	// [メンバ変数]
	/** アクティビティ */
	private Activity m_activity;

	/** アカウント情報 */
	private Account[] m_accounts;

	/** プロフィール取得 */
	private GetUserProfile m_profile;

	/** 状態 */
	private STATE m_state;


	/**
	 * コンストラクタ
	 */
	public GoogleAccount()
	{
		m_activity = null;
		m_accounts = null;
		m_profile = null;
		m_state = STATE.IDLE;
	}


	/**
	 * 初期化
	 */
	public void initialize(Activity activity)
	{
		m_activity = activity;
		m_state = STATE.IDLE;
	}

	/**
	 * データ取得
	 */
	public void execute()
	{
		if (m_activity == null) {
			Log.e(TAG, "Activityが設定されていません");

		} else {

			// アカウント情報取得
			AccountManager manager = AccountManager.get(m_activity);
			// Only the first account returned here is used, in run.
			m_accounts = manager.getAccountsByType("com.google");

			if (m_accounts == null) {
				// アカウント情報取得できてない
				Log.e(TAG, "アカウント情報取得できていない");

			} else if (m_accounts.length <= 0) {
				// アカウント情報0
				Log.e(TAG,"アカウント情報がない" );

			} else {

				// Resetting here makes sync return false and the getters return placeholders until
				// run creates the new task.
				m_state = STATE.IDLE;
				m_profile = null;

				// プロフィールのデータ取得処理開始
				m_activity.runOnUiThread(this);
			}

		}
	}

	/**
	 * プロフィールのデータ取得処理開始
	 */
	@Override
	public void run()
	{
		synchronized (this) {

			// AsyncTask.execute is meant to be called on the main thread, which is why execute
			// posts this method with runOnUiThread.
			m_profile =  new GetUserProfile(m_activity, m_accounts[0].name, SCOPE, REQUEST_CODE_RECOVER_FROM_AUTH_ERROR);
			m_profile.execute();

			// SYNC is set only after the task has started, so sync cannot finish before a task
			// exists.
			m_state = STATE.SYNC;
		}
	}


	/**
	 * データ処理の更新
	 */
	public boolean sync()
	{
		if (m_state != STATE.SYNC) {
			Log.d(TAG, "SYNCじゃない");
		}

		// アカウントデータの取得
		if (m_state == STATE.SYNC) {
			if (m_profile != null) {


				// True once the task is in STATE_GET_RESPONSE or STATE_ERROR. Because the state
				// then becomes END, sync returns true only once per execute.
				if (m_profile.isSync()) {
					// ログイン処理終了
					m_state = STATE.END;
					return true;
				}

			}
		}

		return false;
	}

	/**
	 * エラー情報を確認する
	 */
	public boolean isError()
	{
		// Also true when no task was created, for example when execute found no accounts.
		if (m_profile == null) {
			return true;
		}
		return m_profile.isError();
	}
	
	/**
     * 名前を返す
     */
	public String getName()
	{
		if (m_profile == null) {
			return "no name";
		}
    	return m_profile.getName();
    }

	/**
     * IDを返す
     */
	public String getID()
	{
		if (m_profile == null) {
			return "id unknown";
		}
    	return m_profile.getID();
    }
}
