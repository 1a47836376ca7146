package mobi.zalmerix.Zalmerix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Turns a received push message into a notification. Tapping it starts the app at Launch with
 * the extras Launch and Home read: startURL, pushType and, for a campaign push (one with an id),
 * pushId.
 */
public class NotifReceiver {
	private static final String CHANNEL_ID = "push";
	/** Each notification gets its own id, so one does not replace another. */
	private static final AtomicInteger sNextId = new AtomicInteger((int) (System.currentTimeMillis() & 0xffffff));

	/**
	 * @param alert the text shown
	 * @param url where the app goes when the notification is opened; may be null
	 * @param id the campaign id, 0 for a push that is not part of a campaign
	 * @param type the push type, such as Home.PUSH_TYPE_FOLLOW
	 * @param silent true to post it without sound or vibration
	 */
	public static void notifyUser(Context context, String alert, String url, int id, int type, boolean silent) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent intent = new Intent(context, Launch.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (url != null) {
			intent.putExtra("startURL", url);
		}
		intent.putExtra("pushType", type);
		if (id > 0) {
			intent.putExtra("pushId", id);
		}
		// Its id is also the request code, so the extras of two notifications stay apart.
		int notificationId = sNextId.incrementAndGet();
		PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
			if (!silent) {
				builder.setDefaults(Notification.DEFAULT_ALL);
			}
		}
		builder.setSmallIcon(R.drawable.icon)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(alert)
				.setStyle(new Notification.BigTextStyle().bigText(alert))
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.setOnlyAlertOnce(silent);
		manager.notify(notificationId, builder.build());
	}
}
