/*
 * Receives UnpackTask progress percentages, its finish with a canceled flag, and errors with a
 * code.
 */
package com.bridetro.talkingsmeshariki.install;

public interface UnpackListener {

  void onUnpackProgress(int progressPercent);

  void onUnpackFinished(boolean canceled);

  void onUnpackError(int error);

}
