/*
 * As an IntentService, it handles each intent in turn on a worker thread. The check path downloads
 * the file only when the server has a newer one, swaps it in only if the storage accepts it, then
 * reloads and broadcasts. The toast path reads the stored offers and their states and posts the
 * text to the main thread.
 */
package com.bridetro.talkingsmeshariki.offerwall;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.utils.Flavor;
import com.bridetro.talkingsmeshariki.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Fetches the offer file from the content server when it changed, swaps it in through
 * OfferwallStorage, reloads it and tells the offer wall that the offers were updated.
 */
public class OfferWallService extends IntentService {
	private static final String TAG = OfferWallService.class.getSimpleName();
	/**
	 * The two private actions come only from the factory methods below; the public one is the
	 * broadcast that others can listen for.
	 */
	private static final String ACTION_CHECK = "com.bridetro.talkingsmeshariki.offerwall.OfferWallService.ACTION_CHECK";
	private static final String ACTION_SHOW_TOAST = "com.bridetro.talkingsmeshariki.offerwall.OfferWallService.ACTION_SHOW_TOAST";
	public static final String ACTION_OFFER_WALL_UPDATED = "com.bridetro.talkingsmeshariki.offerwall.ACTION_OFFER_WALL_UPDATED";

	public OfferWallService() {
		super("OfferWallService");
	}

	public static Intent createCheckIntent(Context context) {
		Intent intent = new Intent(context, OfferWallService.class);
		intent.setAction(ACTION_CHECK);
		return intent;
	}

	/**
	 * For the debug receiver: the service shows the stored state of each offer in a toast.
	 */
	public static Intent createShowToastIntent(Context context, Intent receivedIntent) {
		Intent intent = new Intent(context, OfferWallService.class);
		intent.setAction(ACTION_SHOW_TOAST);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Logger.verboseFormatted(TAG, "onHandleIntent: %s", intent);
		String action = intent.getAction();
		// Actions are compared without regard to case; an intent with any other action, or none,
		// is ignored.
		if (ACTION_CHECK.equalsIgnoreCase(action)) {
			checkOffers();
		} else if (ACTION_SHOW_TOAST.equalsIgnoreCase(action)) {
			showOfferStates();
		}
	}

	private void checkOffers() {
		OfferwallStorage storage = new OfferwallStorage(this);
		// A fixed temporary name, so each download overwrites the previous file.
		File tempFile = new File(getExternalFilesDir(null), "OfferWallService-download.part");
		// The URL template gets the build flavor filled in.
		String url = String.format(getString(R.string.url_offerwall), Flavor.flavor());
		Calendar fileTime = downloadIfModified(url, storage.getLastModified(), tempFile);
		// Nothing changed, the download failed, or the storage refused the file: no reload and no
		// broadcast.
		if (fileTime == null || !storage.replaceStorage(tempFile, fileTime)) {
			return;
		}
		// Reloaded so this storage object holds the file just stored before the change is
		// announced.
		storage.load();
		sendBroadcast(new Intent(ACTION_OFFER_WALL_UPDATED));
	}

	private void showOfferStates() {
		OfferwallStorage storage = new OfferwallStorage(this);
		storage.load();
		OfferwallManager manager = new OfferwallManager(this, storage);
		final StringBuilder text = new StringBuilder();
		for (String id : storage.getItems().keySet()) {
			text.append(id).append(": ").append(manager.getState(id).getLabel()).append('\n');
		}
		// onHandleIntent runs on a worker thread, so the toast is posted to the main looper.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), text.toString(), Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Downloads the file to tempFile unless it is not modified since lastModified.
	 * The push service fetches its file the same way.
	 * @return the remote file's last modified time, or {@code null} if nothing was downloaded
	 */
	public static Calendar downloadIfModified(String url, Calendar lastModified, File tempFile) {
		Logger.verboseFormatted(TAG, "downloadIfModified: %s", url);
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// With no stored time the request is unconditional; otherwise the server may answer
			// 304 Not Modified.
			if (lastModified != null) {
				connection.setIfModifiedSince(lastModified.getTimeInMillis());
			}
			int responseCode = connection.getResponseCode();
			// Any status other than 200, including 304, means nothing was downloaded.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				Logger.verboseFormatted(TAG, "downloadIfModified: response code=%d", responseCode);
				connection.disconnect();
				return null;
			}
			// Read before the body stream; getLastModified returns 0 when the response has no
			// Last-Modified header.
			long remoteLastModified = connection.getLastModified();
			InputStream input = connection.getInputStream();
			OutputStream output = new FileOutputStream(tempFile, false);
			try {
				byte[] buffer = new byte[1024];
				int count;
				while ((count = input.read(buffer)) != -1) {
					output.write(buffer, 0, count);
				}
			} finally {
				input.close();
				output.close();
				connection.disconnect();
			}
			Calendar fileTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			// Without that header, the current time in GMT is used as the file time.
			if (remoteLastModified != 0) {
				fileTime.setTimeInMillis(remoteLastModified);
			}
			return fileTime;
		} catch (IOException e) {
			Logger.warnThrowable(TAG, "downloadIfModified: ", e);
			// Network and file errors are logged and reported as null, the same as no download.
			return null;
		}
	}
}
