/*
 * Base receiver for the download service's status broadcasts about one download: a subclass
 * supplies the callbacks, and the category given at construction limits delivery to that
 * download's tag. Call register before expecting callbacks, and unregister with the same context
 * when done.
 */
package com.bridetro.talkingsmeshariki.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class DownloadStatusBroadcastReceiver extends BroadcastReceiver {
	private final String category;

	public DownloadStatusBroadcastReceiver(String category) {
		super();
		this.category = category;
	}

	abstract protected void onWaiting();

	abstract protected void onDownloading(int progressPercentage);

	abstract protected void onError();

	abstract protected void onUnpacking(int progressPercentage);

	abstract protected void onCancel();

	abstract protected void onFinish();

	@Override
	public void onReceive(Context context, Intent intent) {
		String status = intent.getStringExtra("DownloadService.DOWNLOAD_STATUS_EXTRA");
		int progress = intent.getIntExtra("DownloadService.DOWNLOAD_PROGRESS_EXTRA", 0);
		if ("status_downloading".equals(status)) {
			onDownloading(progress);
		} else if ("status_unpacking".equals(status)) {
			onUnpacking(progress);
		} else if ("status_cancel".equals(status)) {
			onCancel();
		} else if ("status_error".equals(status)) {
			onError();
		} else if ("status_waiting".equals(status)) {
			onWaiting();
		} else if ("status_finish".equals(status)) {
			onFinish();
		}
	}

	public void register(Context context) {
		// A broadcast matches only with the shared action and this category, so updates for other
		// tags are not delivered here.
		IntentFilter filter = new IntentFilter("com.bridetro.talkingsmeshariki.download.DownloadService.ON_DOWNLOAD_STATUS");
		filter.addCategory(category);
		context.registerReceiver(this, filter);
	}

	public void unregister(Context context) {
		context.unregisterReceiver(this);
	}
}
