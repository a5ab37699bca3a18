/*
 * Turns download events into install steps for the InstallManager it is given, reading and writing
 * that manager's package-private fields directly. Progress goes to the progress notification and
 * to the optional listener. A finished, not canceled download starts a fresh UnpackTask, either on
 * animations.zip in the external files directory or on the bundled asset when installFromAssets is
 * set, and moves state to UNPACKING. A cancel drops the progress notification and returns to IDLE,
 * and an error clears both tasks, shows the error notification and sets ERROR.
 */
package com.bridetro.talkingsmeshariki.install;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.utils.Logger;

import java.io.File;

class DownloadCallbacks implements DownloadListener {
  final InstallManager installManager;

  DownloadCallbacks(InstallManager installManager) {
    this.installManager = installManager;
  }

  @Override
  public void onDownloadProgress(int progressPercent) {
    Logger.verbose(InstallManager.TAG, "Downloading " + progressPercent + "%");
    installManager.showProgressNotification(progressPercent, InstallState.DOWNLOADING);
    if (installManager.listener != null) {
      installManager.listener.onStateProgress(InstallManager.TAG, InstallState.DOWNLOADING, progressPercent);
    }
  }

  @Override
  public void onDownloadFinished(boolean canceled) {
    // Cleared on both the canceled and the finished path, so no finished DownloadTask stays
    // referenced.
    installManager.downloader = null;
    if (!canceled) {
      Logger.verbose(InstallManager.TAG, "Downloading  finished");
      installManager.downloader = null;
      File externalFilesDir = installManager.context.getExternalFilesDir(null);
      // UnpackTask renames this file into place after the entry loop, and
      // InstallManager.isInstalled checks for the same file.
      File fullyUnpackedFile = new File(externalFilesDir,
          installManager.context.getString(R.string.file_to_unpack_as_last));
      // A new instance each time, since an AsyncTask can execute only once.
      installManager.unpacker = new UnpackTask();

      if (installManager.installFromAssets) {
        installManager.unpacker.startUnpackingFromAssets("animations/animations.zip",
            new File(installManager.context.getExternalFilesDir(null),
                "animations.zip"),
            installManager.context.getExternalFilesDir(null), installManager.unpackListener,
            fullyUnpackedFile, installManager.context.getAssets());
      } else {
        installManager.unpacker.startUnpacking(new File(installManager.context
            .getExternalFilesDir(null), "animations.zip"), installManager.context
            .getExternalFilesDir(null), installManager.unpackListener, fullyUnpackedFile);
      }

      installManager.state = InstallState.UNPACKING;

    } else {
      Logger.verbose(InstallManager.TAG, "Downloading  cancelled");
      installManager.cancelProgressNotification();
      installManager.state = InstallState.IDLE;
    }
  }

  @Override
  public void onDownloadError(int error) {
    Logger.warn(InstallManager.TAG, "Download error");
    if (installManager.listener != null) {
      installManager.listener.onError(InstallManager.TAG);
    }
    installManager.cancelProgressNotification();
    installManager.showErrorNotification();
    installManager.unpacker = null;
    installManager.downloader = null;
    installManager.state = InstallState.ERROR;
  }
}
