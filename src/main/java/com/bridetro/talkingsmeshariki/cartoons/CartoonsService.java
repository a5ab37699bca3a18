/*
 * Runs cartoon catalogue jobs one intent at a time on IntentService's worker thread: refreshing
 * the movies JSON list, marking a cartoon row as downloaded, and restoring lost purchases. Callers
 * build intents with the static factory methods, since the action names are private. Results go
 * out as broadcasts. List refreshes and restore errors send ACTION_GET_CARTOONS_STATUS_CHANGED
 * with EXTRA_STATUS set to STATUS_OK or STATUS_ERROR, and a successful restore sends
 * ACTION_GET_CARTOONS_RESTORE_STATUS with the restored count.
 */
package com.bridetro.talkingsmeshariki.cartoons;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bridetro.talkingsmeshariki.cartoons.downloads.CartoonDownloadCache;
import com.bridetro.talkingsmeshariki.content.FileDownloader;
import com.bridetro.talkingsmeshariki.content.TalkingSmesharikiContentProvider;
import com.bridetro.talkingsmeshariki.inapp.PurchaseManager;
import com.bridetro.talkingsmeshariki.utils.Logger;

import java.io.File;

import net.wellevo.lib.exception.PurchaseException;

public class CartoonsService extends IntentService {
    private static final String TAG = CartoonsService.class.getSimpleName();
    private static final String ACTION_GET_CARTOONS = "com.bridetro.talkingsmeshariki.cartoons.CartoonsService.ACTION_GET_CARTOONS";
    private static final String ACTION_CARTOON_DOWNLOADED = "com.bridetro.talkingsmeshariki.cartoons.CartoonsService.ACTION_CARTOON_DOWNLOADED";
    private static final String ACTION_CARTOON_RESTORE = "com.bridetro.talkingsmeshariki.cartoons.CartoonsService.ACTION_CARTOON_RESTORE";

    public static final String ACTION_GET_CARTOONS_STATUS_CHANGED = "com.bridetro.talkingsmeshariki.cartoons.CartoonsService.ACTION_GET_CARTOONS_STATUS_CHANGED";
    public static final String ACTION_GET_CARTOONS_RESTORE_STATUS = "com.bridetro.talkingsmeshariki.cartoons.CartoonsService.ACTION_GET_CARTOONS_RESTORE_STATUS";

    public static final String EXTRA_STATUS = "EXTRA_STATUS";
    public static final String EXTRA_RESTORED = "EXTRA_RESTORED";

    public static final int STATUS_OK = 0;
    public static final int STATUS_ERROR = 1;

    public static final String JSON_URL = "http://content.example/3dcartoons/movies.json";
    private static final String EXTRA_CARTOON_ID = "EXTRA_CARTOON_ID";

    private CartoonStorage cartoonFiles;
    private CartoonDownloadCache cartoonCache;

    public CartoonsService() {
        super("CartoonsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.verboseFormatted(TAG, "onHandleIntent: %s", intent);
        // Runs before any action because updateCartoonList needs cartoonFiles.
        setupFieldsIfNeeded();

        // An intent without an action is ignored; actions are matched ignoring case, and any other
        // action throws IllegalArgumentException on the worker thread.
        if (intent.getAction() != null) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase(ACTION_GET_CARTOONS)) {
                updateCartoonList();

            } else if (action.equalsIgnoreCase(ACTION_CARTOON_DOWNLOADED)) {
                String cartoonId = intent.getStringExtra(EXTRA_CARTOON_ID);
                markCartoonDownloaded(cartoonId);
            } else if (action.equalsIgnoreCase(ACTION_CARTOON_RESTORE)) {
                broadcastRestoreStatus();
            } else {
                throw new IllegalArgumentException("Unknown action " + action);
            }
        }
    }

    private void markCartoonDownloaded(String cartoonId) {
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        // Only the downloaded column is set, on the single-cartoon URI for this id.
        values.put("downloaded", true);
        resolver.update(TalkingSmesharikiContentProvider.getCartoonUri(cartoonId), values, null, null);
    }

    /**
     * If PurchaseException is thrown, STATUS_CHANGED goes out with STATUS_ERROR instead of
     * RESTORE_STATUS.
     */
    private void broadcastRestoreStatus() {
        try {
            PurchaseManager purchaseManager = PurchaseManager.getInstance(CartoonsService.this);
            // The count returned by confirmLostPurchases goes out unchanged in EXTRA_RESTORED.
            int restored = purchaseManager.confirmLostPurchases();
            Intent response = new Intent(ACTION_GET_CARTOONS_RESTORE_STATUS);
            Bundle bundle = new Bundle();
            bundle.putInt(EXTRA_RESTORED, restored);
            response.putExtras(bundle);
            sendBroadcast(response);
        } catch (PurchaseException ex) {
            ex.printStackTrace();
            broadcastStatus(STATUS_ERROR);
        }
    }

    private void updateCartoonList() {
        Logger.verbose(TAG, "updateCartoonList: downloading file ...");
        File jsonFile = cartoonFiles.getMoviesJsonFile();
        // The old size is taken before downloading, with 0 when no file exists yet, because change
        // is judged afterwards only by byte length.
        long originalJsonFileSize = jsonFile.exists() ? jsonFile.length() : 0;
        boolean downloaded = FileDownloader.downloadFile(JSON_URL, jsonFile.getAbsolutePath());
        Logger.verboseFormatted(TAG, "updateCartoonList: downloading file result=%b", downloaded);

        // A missing file after the attempt is the only error case; if the download failed but an
        // older file is still there, the existing list stands and STATUS_OK is sent.
        if (!jsonFile.exists()) {
            Logger.warn(TAG, "updateCartoonList: cartoon file NOT found");
            broadcastStatus(STATUS_ERROR);
        } else {
            if (downloaded) {
                long downloadedFileSize = cartoonFiles.getMoviesJsonFile().length();
                // Equal lengths count as unchanged, so a new list of exactly the old size, say
                // 2048 bytes before and after, skips the provider update.
                if (downloadedFileSize == originalJsonFileSize) {
                    Logger.verbose(TAG, "updateCartoonList: downloaded and previous file has the same size. No need in updates");
                    broadcastStatus(STATUS_OK);
                } else {
                    // Signals the new list to the provider with an update on the collection URI
                    // that carries no values.
                    getContentResolver().update(TalkingSmesharikiContentProvider.getCartoonsUri(), null, null, null);
                    broadcastStatus(STATUS_OK);
                }
            } else {
                Logger.verbose(TAG, "updateCartoonList: no file was downloaded so no updates");
                broadcastStatus(STATUS_OK);
            }
        }

    }

    private void broadcastStatus(int status) {
        Intent response = new Intent(ACTION_GET_CARTOONS_STATUS_CHANGED);
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_STATUS, status);
        response.putExtras(bundle);
        sendBroadcast(response);
    }

    /**
     * cartoonFiles is created once per service instance, but ensureDirectory runs on every intent;
     * if it fails, the error is only logged, cartoonCache stays unset and the intent is still
     * handled.
     */
    private void setupFieldsIfNeeded() {
        if (cartoonFiles == null) {
            cartoonFiles = new CartoonStorage(getApplicationContext());
        }
        if (!cartoonFiles.ensureDirectory()) {
            Logger.error(TAG, "setupFieldsIfNeeded: error creating cartoons folder");
        } else {
            if (cartoonCache == null) {
                cartoonCache = new CartoonDownloadCache(getApplicationContext());
            }
        }
    }

    public static Intent getCartoonsIntent(Context cx) {
        Intent intent = new Intent(cx, CartoonsService.class);
        intent.setAction(ACTION_GET_CARTOONS);
        return intent;
    }

    public static Intent getRestoreIntent(Context cx) {
        Intent intent = new Intent(cx, CartoonsService.class);
        intent.setAction(ACTION_CARTOON_RESTORE);
        return intent;
    }

    /**
     * The id travels under EXTRA_CARTOON_ID, which onHandleIntent reads back for
     * ACTION_CARTOON_DOWNLOADED.
     */
    public static Intent getCartoonDownloadedIntent(Context cx, String cartoonId) {
        Intent intent = new Intent(cx, CartoonsService.class);
        intent.setAction(ACTION_CARTOON_DOWNLOADED);
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_CARTOON_ID, cartoonId);
        intent.putExtras(bundle);
        return intent;
    }

}
