/*
 * Handles the push service's callbacks. Registration and unregistration go to CGMDataMan, which
 * keeps the ID and informs the app's server. Each message sets CGMDataMan's pending flag and,
 * unless paused, shows the message text as a notification. The pause flag is static, so it is
 * shared by every instance and set through pauseNotification and restartNotification.
 */
package jp.co.calrotec.evapuzzlebuster.a;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * GCMからの登録結果とプッシュメッセージを受け取るサービス
 */
public class GCMIntentService extends GCMBaseIntentService {
	private static final String TAG = "GCMIntentService";
	private static final String CHANNEL_ID = "push";
	/**
	 * A fixed ID, so each new message replaces the notification already shown and one cancel
	 * removes it.
	 */
	private static final int NOTIFICATION_ID = 1;
	// trueの間は新しい通知を表示しない
	private static boolean _isPaused = false;

	@Override
	protected void onRegistered(Context context, String registrationId) {
		CGMDataMan.setRegId(registrationId);
		CGMDataMan.regServer(context, registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		CGMDataMan.unRregServer(registrationId);
		CGMDataMan.setRegId(null);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// Set before the pause check, so a message arriving while paused is still recorded
		// although it isn't shown.
		CGMDataMan.setHasNotification(true);
		if (_isPaused) {
			return;
		}
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Creating a channel whose ID already exists adds no second channel, so this can run on
		// every message.
		manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT));
		Notification notification = new Notification.Builder(context, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentText(intent.getStringExtra("message"))
				.setAutoCancel(true)
				.build();
		manager.notify(NOTIFICATION_ID, notification);
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.e(TAG, "GCM error: " + errorId);
	}

	public static void clearNotification(Context context) {
		CGMDataMan.setHasNotification(false);
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
	}

	public static void pauseNotification(Context context) {
		_isPaused = true;
	}

	public static void restartNotification(Context context) {
		_isPaused = false;
	}
}
