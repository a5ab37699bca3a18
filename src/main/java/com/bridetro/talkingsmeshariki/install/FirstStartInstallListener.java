/*
 * Callback for first-start install errors, progress by phase and percent, and completion.
 */
package com.bridetro.talkingsmeshariki.install;

public interface FirstStartInstallListener {
  void onInstallError();

  void onInstallProgress(FirstStartInstallState state, int progressPercent);

  void onInstallFinished(boolean isFinished);
}
