package com.dalritor.google_account;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Googleアカウントのプロフィール情報取得を行う非同期処理クラス
 */
public class GetUserProfile extends AsyncTask<Void, Void, Void> {

	// 定数
	private static final String TAG = "GetUserProfile";
	private static final String NAME_KEY = "given_name";
	private static final String ID_KEY = "id";
	static String _userInfoUrl = "https://www.googleapis.com/oauth2/v1/userinfo";

	/**
	 * A task moves from STATE_IDLE to STATE_DO_IN_BACKGROUND and ends in STATE_GET_RESPONSE or
	 * STATE_ERROR. isSync() treats either end state as finished.
	 */
	public static final int STATE_IDLE = 0;
	public static final int STATE_DO_IN_BACKGROUND = 1;
	public static final int STATE_GET_RESPONSE = 2;
	public static final int STATE_ERROR = 3;

	// メンバ変数
	private Activity m_context = null; // コンテキスト
	private String m_email = null; // メールアドレス
	private String m_scope = null;
	// 取得した名前
	private String m_name = null;

	// 取得したID
	private String m_id = null;

    private String m_responseJsonText = null;

    // エラー判定用
	private volatile int m_state = STATE_IDLE;
	
	// 再認証用ID
	private int m_requestCode= 0;

	/**
	 * コンストラクタ
	 */
	public GetUserProfile(Activity context, String email, String scope,int requestCode) {
		Log.d(TAG, "Construct");

		m_context = context;
		m_email = email;
		m_scope = scope;
		m_name = null;
		m_id = null;
		m_responseJsonText = null;
		m_requestCode = requestCode;
		
		_changeState(STATE_IDLE);
	}

	/**
	 * バックグラウンドスレッドで重い処理を行う(AsyncTask機能)
	 */
	@Override
	protected Void doInBackground(Void... params) {
		// バックグラウンドで実行する処理
		try {
			// This is set directly rather than through _changeState(), so this step is not logged.
			m_state = STATE_DO_IN_BACKGROUND;

			// トークン取得
			String token = _fetchToken();

			// A null token means a missing context, e-mail or scope, or an auth exception that
			// _fetchToken() has already logged.
			if (token == null) {

				_changeState(STATE_ERROR);

				// error while requesting an access token
				Log.e(TAG, "token is null");

			} else {

				// URL生成
				// Create URL object specifying the OAuth2 userinfo API
				URL url = new URL( _userInfoUrl + "?access_token=" + token);

				// オブジェクトの接続
				// Create new HTTP connection, call the API with the request
				// and get response
                HttpURLConnection con = (HttpURLConnection)url.openConnection();

                // ステータスコード取得
                int responseCode = con.getResponseCode();

                // ステータスコードの種類によって処理切り替え
                switch ( responseCode ){

                	// OK
                	case HttpURLConnection.HTTP_OK:

                		InputStream in = con.getInputStream();

                		// JSONテキストを読み込む
                		m_responseJsonText = _readResponse(in);

                		if (m_responseJsonText == null) {
                			// JSONテキストが存在しません
                			Log.e(TAG, "JSONテキストが存在しません");

                		} else {
                			// JSONから名前とID取得
                			m_name = _jsonToString(NAME_KEY);
                			// Either value stays null if its key is missing or the text is not
                			// valid JSON, and the state still becomes STATE_GET_RESPONSE.
                			m_id = _jsonToString(ID_KEY);

                			Log.d(TAG, "Name = " + m_name);
                        	Log.d(TAG, "ID = " + m_id);

                			in.close();
                		}
                		// Set last, so a poller that sees the end state also sees the name and ID.
                		_changeState(STATE_GET_RESPONSE);
                		break;

                	// 無効なトークン
                	case HttpURLConnection.HTTP_UNAUTHORIZED:
                		// Dropping the rejected token from the cache makes the next getToken()
                		// call fetch a new one. This task does not retry, so the caller must start
                		// another, once this one has ended in STATE_ERROR, which is set last.

                		// トークンを再適用させる
                		GoogleAuthUtil.invalidateToken(m_context, token);
                		Log.e(TAG, "サーバー認証エラー: 再度お試しください");
                		Log.e(TAG, _readResponse( con.getErrorStream() ) );
                		_changeState(STATE_ERROR);
                		break;

                	// その他のエラー
                	default:
                		_changeState(STATE_ERROR);

                		Log.e(TAG, "サーバーがエラーコードを返却しました: [responseCode " + responseCode + "]");
                		break;
                }
                con.disconnect();

			}

		} catch (IOException e) {
			// This is also reached when getToken() throws an IOException, because _fetchToken()
			// only catches GoogleAuthException types.
			_changeState(STATE_ERROR);

            // IoException; Network problem
            Log.e(TAG,e.getMessage());
        }

        return null;
	}

	/**
	 * ステートを変更する
	 */
	private void _changeState(final int state)
	{
		m_state = state;
		Log.d(TAG, "ステータス : " + m_state);
	}

	/**
	 * トークン情報を取得する。
	 */
	private String _fetchToken() throws IOException {
		
		String token = null;

		// Catch order matters. GooglePlayServicesAvailabilityException extends
		// UserRecoverableAuthException, which extends GoogleAuthException, so a broader catch
		// placed first would take the narrower cases.
		try {
			if (m_context == null) {

				Log.e(TAG, "Context is Null");

			} else if (m_email == null) {
				Log.e(TAG, "E-mail is Null");

			} else if (m_scope == null) {
				Log.e(TAG, "Scope is Null");

			} else {
	            // getToken() blocks on the network and must not run on the main thread, which is
	            // why it is called from doInBackground().
	            token = GoogleAuthUtil.getToken( m_context, m_email, m_scope );
			}

		} catch (GooglePlayServicesAvailabilityException playEx) {

			_changeState(STATE_ERROR);
			Log.e(TAG, "ERROR GooglePlayServicesAvailabilityException : " + playEx.getMessage());

	    } catch (UserRecoverableAuthException userAuthEx) {

				// The consent screen's result comes back to the activity's onActivityResult() with
				// m_requestCode. This task still ends in STATE_ERROR with a null token.
				_changeState(STATE_ERROR);
				// 事前許可が無いのでActivityからデバイスに対し確認をする
	            // Start the user recoverable action using the intent returned by
	            // getIntent()
	            m_context.startActivityForResult( userAuthEx.getIntent(), m_requestCode );
	            Log.e(TAG, "ERROR UserRecoverableAuthException : " + userAuthEx.getMessage());

	    } catch (GoogleAuthException authEx) {

				_changeState(STATE_ERROR);
				Log.e(TAG, "ERROR GoogleAuthException : " + authEx.getMessage());
	    }

		return token;
	}

	/**
     * JSONテキスト読み込み
     */
    private static String _readResponse( InputStream is ) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048];
        while( true ){
            // The loop reads 2048-byte chunks until read() returns -1. An empty stream yields an
            // empty string.
            int len = is.read(buffer,0,buffer.length);
            if( 0 > len ){
                break;
            }
            bo.write(buffer,0,len);
        }
        // Decoding once at the end keeps a multi-byte UTF-8 character that is split across two
        // chunks intact.
        return new String( bo.toByteArray(), "UTF-8" );
    }

    /**
     * JSONテキストからキーの内容を返す
     */
    private String _jsonToString( final String key )
	{
    	// This returns null when there is no text, when the key is absent or when parsing fails.
    	// The whole text is parsed again for each key.
    	String value = null;

    	try {

    		if (m_responseJsonText == null) {
    			// レスポンスデータが存在しない
    			Log.e(TAG, "レスポンスデータが存在しない");
			} else {
				// JSONパーサーを使って解析
	            JSONObject json = new JSONObject(m_responseJsonText);

	            // JSONの値を取得する
	            value = json.getString(key);
			}

		} catch (JSONException e) {
			// jsonのパース失敗
			Log.e(TAG,e.getMessage());
		}

		return value;
	}

	/**
     * 名前を返す
     */
	public String getName()
	{
    	return m_name;
    }

	/**
     * IDを返す
     */
	public String getID()
	{
    	return m_id;
    }

	/**
     * 処理が終了しているか
     */
	public boolean isSync()
	{
    	// 取得問題が無ければ STATE_GET_RESPONSE が必ずくる
		return m_state == STATE_GET_RESPONSE
				|| m_state == STATE_ERROR;
    }

	/**
     * エラーがあるか
     */
	public boolean isError()
	{
    	return m_state == STATE_ERROR;
    }

}
