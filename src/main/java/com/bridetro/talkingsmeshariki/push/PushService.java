package com.bridetro.talkingsmeshariki.push;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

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
 * Fetches the pushes file from the content server when it changed, puts it in place through
 * {@link PushStorage}, shows the notifications of its pushes and passes their sales on.
 */
public class PushService extends IntentService {
	private static final String TAG = PushService.class.getSimpleName();
	private static final String ACTION_GET_PUSHES = "com.bridetro.talkingsmeshariki.push.PushService.ACTION_GET_PUSHES";

	public PushService() {
		super("PushService");
	}

	public static Intent createGetPushesIntent(Context context) {
		Intent intent = new Intent(context, PushService.class);
		intent.setAction(ACTION_GET_PUSHES);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Logger.verboseFormatted(TAG, "onHandleIntent: %s", intent);
		if (ACTION_GET_PUSHES.equalsIgnoreCase(intent.getAction())) {
			getPushes();
		}
	}

	private void getPushes() {
		PushStorage storage = new PushStorage(this);
		File tempFile = new File(getExternalFilesDir(null), "PushService-download.part");
		String url = String.format(getString(R.string.url_pushes), Flavor.flavor());
		Calendar fileTime = downloadIfModified(url, storage.getLastModified(), tempFile);
		if (fileTime == null || !storage.updateStorage(tempFile, fileTime)) {
			return;
		}
		storage.loadFromFile();
		PushNotifier notifier = new PushNotifier(this);
		for (PushEntry push : storage.getPushes().values()) {
			if (push.getNotification() != null) {
				notifier.show(push.getNotification());
			}
			if (push.getSales() != null) {
				push.getSales().sendToService(this);
			}
		}
	}

	/**
	 * Downloads the file to tempFile unless it is not modified since lastModified.
	 * @return the remote file's last modified time, or {@code null} if nothing was downloaded
	 */
	private Calendar downloadIfModified(String url, Calendar lastModified, File tempFile) {
		Logger.verboseFormatted(TAG, "downloadIfModified: %s", url);
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			if (lastModified != null) {
				connection.setIfModifiedSince(lastModified.getTimeInMillis());
			}
			int responseCode = connection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				Logger.verboseFormatted(TAG, "downloadIfModified: response code=%d", responseCode);
				connection.disconnect();
				return null;
			}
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
			if (remoteLastModified != 0) {
				fileTime.setTimeInMillis(remoteLastModified);
			}
			return fileTime;
		} catch (IOException e) {
			Logger.warnThrowable(TAG, "downloadIfModified: ", e);
			return null;
		}
	}
}
