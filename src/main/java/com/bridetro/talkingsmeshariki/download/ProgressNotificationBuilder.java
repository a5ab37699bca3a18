/*
 * Builds the custom-layout progress notification for a download: the constructor makes an ongoing
 * notification that clearing cannot remove, with the start time and icon, and each setter fills
 * one part of the remote view and returns the builder for chaining. build returns that same
 * Notification object.
 */
package com.bridetro.talkingsmeshariki.download;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.widget.RemoteViews;

import com.bridetro.talkingsmeshariki.R;

class ProgressNotificationBuilder {
	private Notification notification;

	public ProgressNotificationBuilder(Context context, long startTime) {
		super();
		notification = new Notification();
		notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		// Devices older than Gingerbread get a separate layout; both layouts are targeted by the
		// same view ids in the setters.
		notification.contentView = new RemoteViews(context.getPackageName(), Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD ? R.layout.download_notify : R.layout.download_notify_new);
		notification.when = startTime;
		notification.icon = R.drawable.blue_logo_24dp;
	}

	public ProgressNotificationBuilder setContentIntent(PendingIntent contentIntent) {
		notification.contentIntent = contentIntent;
		return this;
	}

	public ProgressNotificationBuilder setCancelIntent(PendingIntent cancelIntent) {
		notification.contentView.setOnClickPendingIntent(R.id.cancel_button, cancelIntent);
		return this;
	}

	public ProgressNotificationBuilder setProgress(int progress) {
		// Progress is a percentage against a fixed bar maximum of 100, so 37 shows the text 37%
		// and fills about a third of the bar.
		notification.contentView.setTextViewText(R.id.progress_tv, String.format("%d%%", progress));
		notification.contentView.setInt(R.id.download_progress_bar, "setMax", 100);
		notification.contentView.setInt(R.id.download_progress_bar, "setProgress", progress);
		return this;
	}

	public ProgressNotificationBuilder setTitle(String title) {
		notification.contentView.setTextViewText(R.id.title_tv, title);
		return this;
	}

	public Notification build() {
		return notification;
	}
}
