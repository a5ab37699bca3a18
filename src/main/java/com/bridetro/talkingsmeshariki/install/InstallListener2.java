package com.bridetro.talkingsmeshariki.install;

/**
 * Receives progress for both phases. onInstallFinished gets true on success and false when
 * unpacking is cancelled.
 */
public interface InstallListener2 {
  void onInstallError();

  void onInstallProgress(InstallState2 state, int progressPrecent);

  void onInstallFinished(boolean isFinished);
}
