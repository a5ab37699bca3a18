/*
 * Turns UnpackTask events into the final install outcome for the InstallManager it is given.
 * Progress updates the notification and the optional listener. A completed unpack swaps the
 * progress notification for the success one, deletes the downloaded archive and reports onFinished
 * with false, while a canceled one reports true; both return state to IDLE. An error shows the
 * error notification and sets ERROR.
 */
package com.bridetro.talkingsmeshariki.install;

import com.bridetro.talkingsmeshariki.utils.Logger;

import java.io.File;

class UnpackCallbacks implements UnpackListener {
  final InstallManager installManager;

  UnpackCallbacks(InstallManager installManager) {
    this.installManager = installManager;
  }

  @Override
  public void onUnpackProgress(int progressPercent) {
    Logger.verbose(InstallManager.TAG, "Unpacking " + progressPercent + "%");
    installManager.showProgressNotification(progressPercent,
        InstallState.UNPACKING);

    if (installManager.listener != null) {
      installManager.listener.onStateProgress(InstallManager.TAG, InstallState.UNPACKING,
          progressPercent);
    }
  }

  @Override
  public void onUnpackFinished(boolean canceled) {
    Logger.verbose(InstallManager.TAG, "Unpacking complete");
    if (!canceled) {
      installManager.cancelProgressNotification();
      installManager.showSuccessNotification();

      File fileToDelete = new File(installManager.context
          .getExternalFilesDir(null),
          "animations.zip");

      // The delete result is ignored; if no archive exists the call just returns false.
      fileToDelete.delete();

      if (installManager.listener != null) {
        installManager.listener.onFinished(InstallManager.TAG, false);
      }

      Logger.verbose(InstallManager.TAG, "Unpacking complete");
    } else {
      installManager.cancelProgressNotification();
      Logger.verbose(InstallManager.TAG, "Unpacking cancelled");

      if (installManager.listener != null) {
        installManager.listener.onFinished(InstallManager.TAG, true);
      }
    }
    // Cleared on both paths so a later startInstallation begins from IDLE without an unpacker.
    installManager.unpacker = null;
    installManager.state = InstallState.IDLE;
  }

  @Override
  public void onUnpackError(int error) {
    Logger.warn(InstallManager.TAG, "Unpack error");
    installManager.unpacker = null;
    installManager.cancelProgressNotification();
    installManager.showErrorNotification();

    if (installManager.listener != null) {
      installManager.listener.onError(InstallManager.TAG);
    }

    installManager.state = InstallState.ERROR;
  }
}
