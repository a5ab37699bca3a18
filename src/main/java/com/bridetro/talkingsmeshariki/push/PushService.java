package com.bridetro.talkingsmeshariki.push;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.offerwall.OfferWallService;
import com.bridetro.talkingsmeshariki.utils.Flavor;
import com.bridetro.talkingsmeshariki.utils.Logger;

import java.io.File;
import java.util.Calendar;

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
		Calendar fileTime = OfferWallService.downloadIfModified(url, storage.getLastModified(), tempFile);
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
}
