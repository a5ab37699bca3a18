/*
 * start acts only in IDLE: it keeps the URL, builds a DownloadTask and either runs it at once or
 * parks in WAITING until something calls startDownload. The task reports back through
 * onDownloadFinished, which drops it and passes the outcome to the listener under this
 * controller's name.
 */
package com.bridetro.talkingsmeshariki.download;

import com.bridetro.talkingsmeshariki.install.DownloadTask;
import com.bridetro.talkingsmeshariki.install.InstallListener;
import com.bridetro.talkingsmeshariki.install.InstallState;
import com.bridetro.talkingsmeshariki.install.Installation;

import java.io.File;

/**
 * Downloads one file as it is to downloadTo: no listing to resolve and nothing to unpack. The label
 * names the download in the notification and the error toast.
 */
class FileDownloadController extends Installation {
	private final File downloadTo;
	private final String label;
	private DownloadTask downloadTask;
	private String url;

	public FileDownloadController(String tag, InstallListener listener, File downloadTo, String label) {
		// The target's parent directory serves as both the download and the unpack directory for
		// the base class.
		super(tag, listener, downloadTo.getParentFile(), downloadTo.getParentFile());
		this.downloadTo = downloadTo;
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	@Override
	public void start(String url, int width, int height, boolean defer) {
		if (state == InstallState.IDLE) {
			this.url = url;
			downloadTask = new DownloadTask(width, height, false, false, false);
			if (defer) {
				state = InstallState.WAITING;
			} else {
				startDownload();
			}
		}
	}

	@Override
	public void startDownload() {
		state = InstallState.DOWNLOADING;
		downloadTask.start(url, downloadTo.getAbsolutePath(), this);
	}

	@Override
	public void cancel() {
		// Before start, or after a finish, there is no task and cancel does nothing.
		if (downloadTask != null) {
			downloadTask.cancelDownload();
		}
	}

	@Override
	public void onDownloadFinished(boolean cancelled) {
		downloadTask = null;
		listener.onFinished(name, cancelled);
	}
}
