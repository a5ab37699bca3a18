/*
 * Callbacks through which DownloadTask reports percent progress, cancellation or success, and
 * failure to its owner.
 */
package com.bridetro.talkingsmeshariki.install;

public interface DownloadListener {

  void onDownloadProgress(int progress);

  void onDownloadFinished(boolean cancelled);

  void onDownloadError(int errorCode);
}
