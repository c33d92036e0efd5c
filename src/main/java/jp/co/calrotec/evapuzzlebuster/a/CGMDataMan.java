/*
 * Manages the app's GCM push registration and its registration on a push server, all through
 * static state. init must run first: it saves the context that the notification helpers pass to
 * GCMIntentService, checks device and manifest support, caches the stored registration id, and
 * asks GCM to register when no id is cached. regServer and unRregServer send the id to the server
 * as form POSTs through sendPost. The notification flag is a plain boolean that callers set and
 * read.
 */
package jp.co.calrotec.evapuzzlebuster.a;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class CGMDataMan {
	public static final String PRODUCT_ID = "YOUR_GCM_SENDER_ID";
	/**
	 * Cached registration id; null means none is known, since init maps an empty stored id to
	 * null.
	 */
	private static String mRegId = null; //GCMから返されるRegister IDを保存する
	public static String REGIST_URL =
	"http://push.example/other_project/evapazzle/push/android/push_regdev.php";
	public static String UNREGIST_URL =
	"http://push.example/other_project/evapazzle/push/android/unregister.php";
	/**
	 * Set by init; the notification helpers pass it to GCMIntentService, so calling them before
	 * init passes null.
	 */
	private static Context _saveContext;
	private static boolean _hasNotification = false;
	
	/**
	 * Clears shown notifications through GCMIntentService; the stored flag is left as it is.
	 */
	public static void clearHasNotification(){
		GCMIntentService.clearNotification(_saveContext);
	}
	public static void setHasNotification(boolean hasNotification){
		_hasNotification = hasNotification;
	}
	public static boolean hasNotification(){
		return _hasNotification;
	}
	public static void pauseAndClearNotification(){
		GCMIntentService.clearNotification(_saveContext);
		GCMIntentService.pauseNotification(_saveContext);
	}
	public static void restartNotification(){
		GCMIntentService.restartNotification(_saveContext);
	}
	public static void init(Context context) {
		_saveContext = context;
		// GCMが有効な環境かを一応チェック
		GCMRegistrar.checkDevice(context);
		// Manifestのチェック
		GCMRegistrar.checkManifest(context);
		// このコードで登録されたデバイスを保存するregId(登録ID)を取得
		final String regId = GCMRegistrar.getRegistrationId(context);
		//もし、regIdが空の場合、まだアプリがGCMに登録されていない
		//そしてアプリがGCMに登録されているが、サーバー側に登録されているどうかわからないケースもある
		if (regId != null && regId.isEmpty()) {
			setRegId(null);
		} else {
			setRegId(regId);
		}
		if (getRegId() == null) {
			//GCM登録
			Register(context);
		}
	}
	
	/**
	 * Requests registration only when the stored id is an empty string; GCM delivers the result
	 * later, not as a return value of this call.
	 */
	public static void Register(Context context) {
		//このコードで登録されたデバイスを保存するregId(登録ID)を取得
		final String regId = GCMRegistrar.getRegistrationId(context);
		//もし、regIdが空の場合、まだアプリがGCMに登録されていない
		if (regId != null && regId.isEmpty()) {
			//GCMへ登録
			GCMRegistrar.register(context, PRODUCT_ID);
		}
	}

	public static void unRegister(Context context) {
		GCMRegistrar.unregister(context);
	}
	
	public static void setRegId(String id){
		mRegId = id;
	}
	
	public static String getRegId(){
		return mRegId;
	}
	
	public static void regServer(Context context, String regId) {		
		String[] paramNames = new String[] { "regId", "app_package","device_type" };
		// Values line up with paramNames by index; device_type is sent as the constant string "1".
		String[] params = new String[] { regId, context.getPackageName() ,"1"};
		sendPost(REGIST_URL, paramNames, params);
	}
	
	public static void unRregServer(String regId) {		
		String[] paramNames = new String[] { "regId" };
		String[] params = new String[] { regId };
		sendPost(UNREGIST_URL, paramNames, params);
	}
	
	
	/**
	 * Pairs paramNames[i] with params[i], so params must be at least as long as paramNames.
	 * Nothing is returned, so callers cannot tell whether the server accepted the post, and
	 * encoding or I/O errors are only printed.
	 */
	public static void sendPost(String url, String[] paramNames, String[] params)  {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);
		
		// パラメータをセット
		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);
		for(int i=0; i<paramNames.length;i++) {
			nameValuePair.add(new BasicNameValuePair(paramNames[i], params[i]));
		}
		
		try {
			// レスポンスを受信
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePair));
			HttpResponse response = httpclient.execute(httppost);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			response.getEntity().writeTo(baos);
			response.getStatusLine().getStatusCode();
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Runs after success or either caught exception, releasing the client's connections.
		httpclient.getConnectionManager().shutdown();

	}
}
