/*
 * Builds an ongoing status bar notification that cannot be cleared, whose custom RemoteViews
 * layout shows an icon, title, status text and a progress bar. create constructs it with its
 * layout and then sets a determinate 0–100 bar, the title and the status. The private setters only
 * record RemoteViews actions, which the system applies when the notification is posted. Devices
 * below Gingerbread get a separate layout.
 */
package com.bridetro.talkingsmeshariki.install;

import android.app.Notification;
import android.app.PendingIntent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import com.bridetro.talkingsmeshariki.R;

class ProgressNotification extends Notification {

  public ProgressNotification(PendingIntent contentIntent, long when) {
    super();
    this.contentIntent = contentIntent;
    this.when = when;
    icon = R.drawable.ic_stat_sync;
    // FLAG_NO_CLEAR keeps "clear all" from removing it, so whoever posts it must cancel it
    // explicitly.
    flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
    // The pending intent's target package supplies the package whose layout resources are
    // inflated.
    contentView = new RemoteViews(contentIntent.getTargetPackage(), Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD ? R.layout.custom_progress_notification : R.layout.custom_progress_notification_gingerbread);
    contentView.setImageViewResource(R.id.imageview, icon);
  }

  private void updateProgress(int current, int max) {
    // Max is set first because ProgressBar limits progress to the current maximum.
    contentView.setInt(R.id.progress, "setMax", max);
    contentView.setInt(R.id.progress, "setProgress", current);
  }

  private void setIndeterminate(boolean flag) {
    contentView.setBoolean(R.id.progress, "setIndeterminate", flag);
    // The status text is hidden while the bar is indeterminate.
    contentView.setViewVisibility(R.id.status_text, flag ? View.INVISIBLE : View.VISIBLE);
  }

  private void setTitleText(String text) {
    contentView.setTextViewText(R.id.title_text, text);
  }

  private void setStatusText(String text) {
    contentView.setTextViewText(R.id.status_text, text);
  }

  /**
   * progress is a percent, because the maximum is fixed at 100.
   */
  public static final ProgressNotification create(PendingIntent contentIntent, int progress, String title, String status, long when) {
    ProgressNotification notification = new ProgressNotification(contentIntent, when);
    notification.setIndeterminate(false);
    notification.updateProgress(progress, 100);
    notification.setTitleText(title);
    notification.setStatusText(status);
    return notification;
  }
}
