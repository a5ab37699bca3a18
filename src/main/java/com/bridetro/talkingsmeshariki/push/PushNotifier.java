/*
 * Posts a PushNotification to the notification bar and removes it again. Each notification is
 * keyed by a tag made from the push id plus the fixed number 1, so cancel finds what show posted
 * only while both build the tag the same way.
 */
package com.bridetro.talkingsmeshariki.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bridetro.talkingsmeshariki.R;

import java.util.Calendar;

/**
 * Shows and cancels push notifications in the notification bar
 */
public class PushNotifier {
	private NotificationManager notificationManager;
	private Context context;

	public PushNotifier (Context c) {
		notificationManager = (NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
		context = c;
	}

	/**
	 * Shows push notification in notification bar.
	 */
	public void show(PushNotification pushNotification) {
		// Same prefix as in cancel; a second push with the same id replaces the first in the bar
		// instead of adding another.
		String notificationTag = "com.bridetro.talkingsmeshariki.push.TAG_NOTIFICATION_PREFIX." + pushNotification.getId();
		Notification notification = new Notification(
				R.drawable.ss_status_cloud, pushNotification.getTitle(), Calendar.getInstance().getTimeInMillis());
		Intent intent = pushNotification.createIntent(context);
		// A null intent means the push had no intent element or a category other than OPEN_APP or
		// START_ACTIVITY, and then nothing is shown.
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle == null) {
				bundle = new Bundle();
			}
			bundle.putString("extra_push_id", pushNotification.getId());
			intent.putExtras(bundle);
			// The request code comes from the id's hash, and FLAG_UPDATE_CURRENT puts the new
			// extras into an existing pending intent for that code.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, pushNotification.getId().hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setLatestEventInfo(context, pushNotification.getTitle(), pushNotification.getMessage(), pendingIntent);
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notificationManager.notify(notificationTag, 1, notification);
		}
	}

	/**
	 * Cancels a previously sent push notification if it is still in notification bar.
	 *
	 * @param pushId the push notification identifier
	 */
	public void cancel(String pushId) {
		String notificationTag = "com.bridetro.talkingsmeshariki.push.TAG_NOTIFICATION_PREFIX." + pushId;
		notificationManager.cancel(notificationTag, 1);
	}
}
