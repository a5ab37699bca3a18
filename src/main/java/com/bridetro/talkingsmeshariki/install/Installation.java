/*
 * Drives one named package through download and then unpacking. It serves as the listener for its
 * DownloadTask and UnpackTask and relays progress, errors and completion to an InstallListener.
 * State moves from IDLE to WAITING or DOWNLOADING, then to UNPACKING, or to ERROR on failure, and
 * start acts only from IDLE. The zip is named after the installation inside downloadDir and is
 * deleted after a successful unpack.
 */
package com.bridetro.talkingsmeshariki.install;

import java.io.File;

import com.bridetro.talkingsmeshariki.utils.Logger;

public class Installation implements DownloadListener, UnpackListener {

  private static final String TAG = InstallState.class.getSimpleName();

  protected InstallState state = InstallState.IDLE;

  /**
   * Last percent reported by whichever phase is running; it is not reset when the phase changes.
   */
  protected int progress;

  protected final InstallListener listener;

  protected final String name;

  protected final File downloadDir;

  protected final File unpackDir;

  private File zipFile;

  private DownloadTask downloadTask;

  private UnpackTask unpackTask;

  private String url;

  /**
   * Time of construction in milliseconds, not the time the download starts.
   */
  private long startTime;

  public Installation(String name, InstallListener listener, File downloadDir, File unpackDir) {
    this.listener = listener;
    this.name = name;
    this.downloadDir = downloadDir;
    this.unpackDir = unpackDir;
    startTime = System.currentTimeMillis();
  }

  /**
   * With defer set, the task is built but held in WAITING until startDownload. Calls made after
   * leaving IDLE are ignored. The task uses skipExisting false, so a complete local zip is not
   * taken as done.
   */
  public void start(String url, int width, int height, boolean defer) {
    if (state == InstallState.IDLE) {
      zipFile = new File(downloadDir, String.format("%s.zip", name));
      downloadTask = new DownloadTask(width, height, false);
      this.url = url;
      if (defer) {
        state = InstallState.WAITING;
      } else {
        downloadTask.start(url, zipFile.getAbsolutePath(), this);
        state = InstallState.DOWNLOADING;
      }
    }
  }

  /**
   * Precondition: start must have been called with defer set, and this is called once, since
   * downloadTask is created there and an AsyncTask can execute only once.
   */
  public void startDownload() {
    state = InstallState.DOWNLOADING;
    downloadTask.start(url, zipFile.getAbsolutePath(), this);
  }

  /**
   * Cancels whichever task exists; a cancelled download comes back through
   * onDownloadFinished(true).
   */
  public void cancel() {
    if (downloadTask != null) {
      downloadTask.cancelDownload();
    }
    if (unpackTask != null) {
      unpackTask.cancel(false);
    }
  }

  @Override
  public void onUnpackProgress(int progress) {
    Logger.verboseFormatted(TAG, "Unpacking %s progress %d%%", name, progress);
    this.progress = progress;
    listener.onStateProgress(name, InstallState.UNPACKING, progress);
  }

  @Override
  public void onUnpackError(int errorCode) {
    unpackTask = null;
    listener.onError(name);
    state = InstallState.ERROR;
  }

  /**
   * On success the zip is deleted before the listener is told; the result of delete is not
   * checked.
   */
  @Override
  public void onUnpackFinished(boolean cancelled) {
    if (!cancelled) {
      zipFile.delete();
      listener.onFinished(name, false);
      Logger.verboseFormatted(TAG, "Unpacking %s complete", name);
    } else {
      Logger.verboseFormatted(TAG, "Unpacking %s cancelled", name);
      listener.onFinished(name, true);
    }
    unpackTask = null;
  }

  @Override
  public void onDownloadProgress(int progress) {
    Logger.verboseFormatted(TAG, "Downloading %s progress %d%%", name, progress);
    this.progress = progress;
    listener.onStateProgress(name, InstallState.DOWNLOADING, progress);
  }

  /**
   * Dropping both task references makes a later cancel do nothing.
   */
  @Override
  public void onDownloadError(int errorCode) {
    Logger.verboseFormatted(TAG, "OnDownloadError %s", name);
    listener.onError(name);
    downloadTask = null;
    unpackTask = null;
    state = InstallState.ERROR;
  }

  /**
   * On success it chains straight into unpacking the same zip into unpackDir.
   */
  @Override
  public void onDownloadFinished(boolean cancelled) {
    downloadTask = null;
    if (!cancelled) {
      Logger.verboseFormatted(TAG, "Downloading %s finished", name);
      unpackTask = new UnpackTask();
      unpackTask.startUnpacking(zipFile, unpackDir, this);
      state = InstallState.UNPACKING;
    } else {
      listener.onFinished(name, true);
    }
  }
  
  public InstallState getState() {
    return state;
  }
  
  public int getProgress() {
    return progress;
  }
  
  public long getStartTime() {
    return startTime;
  }
}
