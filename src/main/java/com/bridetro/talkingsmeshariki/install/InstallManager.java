/*
 * Coordinates installing the animation archive for the whole process through one shared instance.
 * startInstallation either starts a DownloadTask that saves animations.zip into the external files
 * directory, or, when the archive is bundled as an asset, calls the download-finished callback at
 * once so unpacking begins. DownloadCallbacks and UnpackCallbacks then drive the rest: they update
 * this object's package-private task, state and listener fields and call its notification helpers.
 * Those helpers use id 1 for progress, 2 for success and 3 for error. isInstalled only checks for
 * the marker file that unpacking renames into place.
 */
package com.bridetro.talkingsmeshariki.install;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.view.Display;
import android.view.WindowManager;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.TalkingSmesharikiActivity;
import com.bridetro.talkingsmeshariki.utils.Flavor;
import com.bridetro.talkingsmeshariki.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class InstallManager {

  private static InstallManager instance;

  static final String TAG = InstallManager.class.getSimpleName();

  /**
   * The running tasks, or null when none is running; set here and cleared by the callback classes.
   */
  DownloadTask downloader;
  UnpackTask unpacker;

  Context context;

  InstallListener listener;

  InstallState state = InstallState.IDLE;

  private final int screenWidth;
  private final int screenHeight;

  private final String packageListUrl;

  /**
   * Start time shown by the progress notification, where -1 means none is showing. It is kept from
   * the first download update through unpacking and reset only by cancelProgressNotification.
   */
  private long startTime = -1;

  private NotificationManager notificationManager;

  /**
   * Recomputed on every startInstallation and read by DownloadCallbacks to choose how to unpack.
   */
  boolean installFromAssets = false;

  private DownloadListener downloadListener = new DownloadCallbacks(this);


  UnpackListener unpackListener = new UnpackCallbacks(this);

  private InstallManager(Context context) {
    // The application context keeps this static instance from referencing the caller's Activity.
    this.context = context.getApplicationContext();
    notificationManager = (NotificationManager) this.context
        .getSystemService(Context.NOTIFICATION_SERVICE);

    WindowManager wm = (WindowManager) this.context
        .getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();

    // Read once here and passed to every DownloadTask.
    screenWidth = display.getWidth();
    screenHeight = display.getHeight();

    // Built from a format string resource and the build flavor, then passed to DownloadTask.start.
    packageListUrl = String.format(context.getString(R.string.user_agent_format),
        Flavor.flavor());
  }

  /**
   * Only the first caller's context is used; later calls return the same instance whatever context
   * they pass.
   */
  public static synchronized InstallManager getInstance(Context context) {
    if (instance == null) {
      instance = new InstallManager(context);
    }
    return instance;
  }

  public void startInstallation(boolean resume) {
    installFromAssets = hasAnimationsInAssets();

    Logger.verboseFormatted(TAG, "startInstallation: resumeIfPackagePresent=%b, mInstallFromAssets=%b",
        resume, installFromAssets);

    if (installFromAssets) {
      // Nothing to download: behave as if the download has just finished
      downloadListener.onDownloadFinished(false);
    } else {
      // resume is handed to the task unchanged.
      downloader = new DownloadTask(screenWidth, screenHeight, resume);

      String archivePath = new File(context.getExternalFilesDir(null),
          "animations.zip")
          .getAbsolutePath();

      downloader.start(packageListUrl, archivePath, downloadListener);

      state = InstallState.DOWNLOADING;
      unpacker = null;
    }
  }

  /**
   * True only when the asset can be opened; an IOException, such as for a missing asset, is logged
   * and gives false. The stream is closed either way.
   */
  private boolean hasAnimationsInAssets() {
    InputStream is = null;
    AssetManager am = context.getAssets();

    try {
      is = am.open("animations/animations.zip");
      return is != null;
    } catch (IOException e) {
      Logger.warnThrowable(TAG, "hasAnimationsInAssets: ", e);
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
          // ignore
        }
      }
    }

    return false;
  }

  public void setListener(InstallListener listener) {
    this.listener = listener;
  }

  public InstallState getState() {
    return state;
  }

  /**
   * Resets only the state and the success and error notifications; running tasks and the progress
   * notification (id 1) are left as they are.
   */
  public void reset() {
    state = InstallState.IDLE;

    notificationManager.cancel(2);
    notificationManager.cancel(3);

  }

  public boolean hasDownloadedArchive() {
    return new File(context.getExternalFilesDir(null),
        "animations.zip").exists();
  }

  final void showProgressNotification(int progress, final InstallState state) {
    if (this.startTime == -1) {
      this.startTime = System.currentTimeMillis();
    }

    // The title follows the phase: DOWNLOADING gets the download title and any other state gets
    // the unpacking one. The text is the percent, e.g. 42 becomes "42%", and posting under the
    // same id 1 replaces the previous progress notification.
    Notification notification = ProgressNotification.create(
        createPendingIntent(), progress,
        state == InstallState.DOWNLOADING ? context
            .getString(R.string.notification_title_download)
            : context.getString(R.string.notification_title_unpacking),
        String.format("%d%%", progress), this.startTime);

    notificationManager.notify(1, notification);
  }

  final void showSuccessNotification() {
    Notification notification = new Notification(R.drawable.ic_launcher,
        context.getString(R.string.notification_ticker_installed),
        System.currentTimeMillis());

    notification.setLatestEventInfo(context,
        context.getString(R.string.notification_title_installed),
        context.getString(R.string.notification_message_installed),
        createNotificationIntent());

    notificationManager.notify(2, notification);

  }

  final void showErrorNotification() {
    Notification notification = new Notification(R.drawable.ic_launcher,
        context.getString(R.string.notification_ticker_install_error),
        System.currentTimeMillis());

    notification.setLatestEventInfo(context,
        context.getString(R.string.notification_title_install_error),
        context.getString(R.string.notification_message_install_error),
        createNotificationIntent());

    notificationManager.notify(3, notification);
  }

  final void cancelProgressNotification() {
    // Reset so the next progress notification starts with a fresh start time.
    this.startTime = -1;
    notificationManager.cancel(1);
  }

  private PendingIntent createPendingIntent() {
    Intent intent = new Intent(context,
        TalkingSmesharikiActivity.class);

    return PendingIntent.getActivity(context, 0, intent, 0);
  }

  private PendingIntent createNotificationIntent() {
    Intent intent = new Intent(context, TalkingSmesharikiActivity.class);

    return PendingIntent.getActivity(context, 0, intent, 0);
  }

  public boolean isInstalled() {
    File externalFilesDir = context.getExternalFilesDir(null);
    File fullyUnpackedFile = new File(externalFilesDir,
        context.getString(R.string.file_to_unpack_as_last));

    return fullyUnpackedFile.exists();
  }

}
