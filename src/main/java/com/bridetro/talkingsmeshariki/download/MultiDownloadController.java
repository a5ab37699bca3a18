/*
 * Acts as the listener of each part it creates, so part callbacks arrive here and are forwarded
 * under this controller's tag. current indexes the running part; a finished part advances it and
 * starts the next, while an error or a cancelled part ends the whole run.
 */
package com.bridetro.talkingsmeshariki.download;

import android.os.Handler;
import android.os.Looper;

import com.bridetro.talkingsmeshariki.install.InstallListener;
import com.bridetro.talkingsmeshariki.install.InstallState;
import com.bridetro.talkingsmeshariki.install.Installation;

import java.io.File;

/**
 * Installs the parts of one product one after another, each URL as its own Installation (listing,
 * zip, unpack), and reports them to the service as one tag with one progress.
 */
class MultiDownloadController extends Installation implements InstallListener {
	/**
	 * Empty until start, so calling startDownload without start finishes at once.
	 */
	private String[] urls = new String[0];
	private int width;
	private int height;
	private int current;
	private Installation part;

	public MultiDownloadController(String tag, InstallListener listener, File downloadDir, File unpackDir) {
		super(tag, listener, downloadDir, unpackDir);
	}

	public void start(String[] urls, int width, int height, boolean defer) {
		if (state == InstallState.IDLE) {
			this.urls = urls;
			this.width = width;
			this.height = height;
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
		current = 0;
		if (urls.length == 0) {
			// Nothing to download: finish once the service has recorded the tag.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onFinished(name, false);
				}
			});
		} else {
			startPart();
		}
	}

	private void startPart() {
		// Each part gets its own tag, such as name_0 and then name_1, and always starts right
		// away, without deferring.
		part = new Installation(String.format("%s_%d", name, current), this, downloadDir, unpackDir);
		part.start(urls[current], width, height, false);
	}

	@Override
	public void cancel() {
		if (part != null) {
			part.cancel();
		}
	}

	@Override
	public void onError(String partName) {
		state = InstallState.ERROR;
		part = null;
		listener.onError(name);
	}

	@Override
	public void onStateProgress(String partName, InstallState partState, int partProgress) {
		state = partState;
		// Overall percent across parts: with 3 URLs, part index 1 at 50 percent gives (1 * 100 +
		// 50) / 3 = 50.
		progress = (current * 100 + partProgress) / urls.length;
		listener.onStateProgress(name, state, progress);
	}

	@Override
	public void onFinished(String partName, boolean cancelled) {
		if (cancelled) {
			part = null;
			listener.onFinished(name, true);
		} else if (++current < urls.length) {
			startPart();
		} else {
			part = null;
			listener.onFinished(name, false);
		}
	}
}
