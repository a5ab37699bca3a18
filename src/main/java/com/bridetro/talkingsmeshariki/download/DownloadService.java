/*
 * Runs downloads of content packs and single files as a started service driven by intents: static
 * helpers build start, stop and resume intents, onStartCommand routes them, and Installation
 * controllers report back through the InstallListener callbacks. Each download is keyed by a tag
 * in downloadTasks and mirrored in ActiveDownloads. A download that arrives while others are known
 * is started paused and queued in waitingTags. On finish, error or a new paused task, the service
 * sends itself a resume intent, which starts the next queued tag only if no task is downloading or
 * unpacking. Status changes are broadcast with the tag as intent category and shown as per-tag
 * progress notifications.
 */
package com.bridetro.talkingsmeshariki.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.TalkingSmesharikiActivity;
import com.bridetro.talkingsmeshariki.cartoons.CartoonsService;
import com.bridetro.talkingsmeshariki.inapp.ProductCatalog;
import com.bridetro.talkingsmeshariki.inapp.ProductDescriptor;
import com.bridetro.talkingsmeshariki.install.Installation;
import com.bridetro.talkingsmeshariki.install.InstallListener;
import com.bridetro.talkingsmeshariki.install.InstallState;
import com.bridetro.talkingsmeshariki.utils.Logger;
import com.bridetro.talkingsmeshariki.layers.menu.SharedStatus;
import com.bridetro.talkingsmeshariki.skin.Skin;
import com.bridetro.talkingsmeshariki.skin.SkinManager;
import com.bridetro.talkingsmeshariki.utensil.Utensil;
import com.bridetro.talkingsmeshariki.utensil.UtensilManager;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DownloadService extends Service implements InstallListener {
	private static final String logTag = DownloadService.class.getSimpleName();
	/**
	 * One notification id shared by every download; notifications are told apart by the tag passed
	 * with it to notify and cancel.
	 */
	private static final int NID = 333;
	public static final String ACTION_RESUME_PENDING_DOWNLOADS = "com.bridetro.talkingsmeshariki.download.ACTION_RESUME_PENDING_DOWNLOADS";
	public static final String START_DOWNLOAD_ACTION = "com.bridetro.talkingsmeshariki.download.START_DOWNLOAD_ACTION";
	public static final String STOP_DOWNLOAD_ACTION = "com.bridetro.talkingsmeshariki.download.STOP_DOWNLOAD_ACTION";
	public static final String DOWNLOAD_TAG_EXTRA = "DownloadService.DOWNLOAD_TAG_EXTRA";
	public static final String DOWNLOAD_LINK_EXTRA = "DownloadService.DOWNLOAD_LINK_EXTRA";
	public static final String DOWNLOAD_TO_EXTRA = "DownloadService.DOWNLOAD_TO_EXTRA";
	public static final String DOWNLOAD_NOTIFICATION_TITLE = "DownloadService.DOWNLOAD_NOTIFICATION_TITLE";
	public static final String DOWNLOAD_LINKS_EXTRA = "DownloadService.DOWNLOAD_LINKS_EXTRA";
	public static final String CATEGORY_FILE_DOWNLOAD = "DownloadService.CATEGORY_FILE_DOWNLOAD";
	private SkinManager skinStorage;
	private SharedStatus animationStorage;
	private UtensilManager utensilStorage;
	/**
	 * Controllers by tag for every download the service knows, running or waiting; entries leave
	 * on finish, error, stop, or when refreshTaskState sees ERROR.
	 */
	private Map<String, Installation> downloadTasks = new ConcurrentHashMap<String, Installation>();
	private NotificationManager notificationManager;
	private int screenWidth;
	private int screenHeight;
	private File externalFilesDir;
	private ProductCatalog contentCatalog;
	private ActiveDownloads activeDownloads;
	/**
	 * Tags started paused, in arrival order; resumeDownloads polls from the head, so queued
	 * downloads start first-in first-out.
	 */
	private ConcurrentLinkedQueue<String> waitingTags = new ConcurrentLinkedQueue<String>();
	private File tempDir;

	/**
	 * Created on first use; only onFinished needs it, after a utensil download completes.
	 */
	private UtensilManager getUtensilStorage() {
		if (utensilStorage == null) {
			utensilStorage = new UtensilManager(getApplicationContext());
		}
		return utensilStorage;
	}

	private SkinManager getSkinStorage() {
		if (skinStorage == null) {
			skinStorage = SkinManager.getInstance(getApplicationContext());
		}
		return skinStorage;
	}

	private SharedStatus getAnimationStorage() {
		if (animationStorage == null) {
			animationStorage = new SharedStatus(getApplicationContext());
		}
		return animationStorage;
	}

	/**
	 * Asks the service to fetch several URLs as one download under tag; because the array goes in
	 * DOWNLOAD_LINKS_EXTRA, handleStartNewDownload builds a MultiDownloadController for it.
	 */
	static public final void startDownload(String tag, String[] componentDownloadUrls, Context context) {
		Intent intent = new Intent(START_DOWNLOAD_ACTION);
		intent.setClass(context, DownloadService.class);
		intent.putExtra(DOWNLOAD_TAG_EXTRA, tag);
		intent.putExtra(DOWNLOAD_LINKS_EXTRA, componentDownloadUrls);
		context.startService(intent);
	}

	/**
	 * Goes through an intent rather than calling resumeDownloads directly, so the queue check runs
	 * later through onStartCommand.
	 */
	static public final void resumePendingDownloads(Context context) {
		Intent intent = new Intent(ACTION_RESUME_PENDING_DOWNLOADS);
		intent.setClass(context, DownloadService.class);
		context.startService(intent);
	}

	/**
	 * Requests cancellation of tag; the notification's cancel button sends an intent of the same
	 * shape via createStopPendingIntent.
	 */
	static public final void stopDownload(String tag, Context context) {
		Intent intent = new Intent(STOP_DOWNLOAD_ACTION);
		intent.putExtra(DOWNLOAD_TAG_EXTRA, tag);
		intent.setClass(context, DownloadService.class);
		context.startService(intent);
	}

	/**
	 * Returns null, so clients cannot bind; all work arrives as started intents.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Both directories are handed to each Installation or MultiDownloadController created
		// later; getExternalFilesDir returns null when external storage is unavailable.
		externalFilesDir = getExternalFilesDir(null);
		tempDir = getExternalFilesDir("tmp");
		// Screen size is read once here and passed to each controller's start call.
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		contentCatalog = ProductCatalog.getInstance(getApplicationContext());
		activeDownloads = ActiveDownloads.getInstance();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With START_STICKY the system may restart the service with a null intent; that gives a
		// null action and nothing is done.
		String intentAction = intent != null ? intent.getAction() : null;
		Logger.verbose(logTag, "onStartCommand");
		if (intentAction != null) {
			Logger.verboseFormatted(logTag, "onStartCommand action= %s", intentAction);
			if (START_DOWNLOAD_ACTION.equals(intentAction)) {
				handleDownloadRequest(intent);
			} else if (STOP_DOWNLOAD_ACTION.equals(intentAction)) {
				handleStopDownload(intent);
			} else if (ACTION_RESUME_PENDING_DOWNLOADS.equals(intentAction)) {
				resumeDownloads(intent);
			}
		}
		// START_STICKY has the system recreate the service after it is killed; the new instance
		// begins with empty downloadTasks and waitingTags.
		return START_STICKY;
	}

	@Override
	public void onStateProgress(String tag, InstallState state, int progress) {
		showNotification(tag, state, progress);
		broadcastStatus(tag, state == InstallState.DOWNLOADING ? "status_downloading"
				: state == InstallState.UNPACKING ? "status_unpacking"
						: "status_waiting", progress);
	}

	@Override
	public void onError(String tag) {
		Logger.verboseFormatted(logTag, "onError: tag=%s", tag);
		// Clears the notification, the task entry and the active tag, then tells listeners
		// status_error with progress -1.
		notificationManager.cancel(tag, NID);
		Installation downloadInfo = downloadTasks.remove(tag);
		activeDownloads.removeTag(tag);
		broadcastStatus(tag, "status_error", -1);
		// Catalog products are named by their title resource; tags with the cartoon prefix and no
		// catalog entry fall back to the FileDownloadController label; any other tag fails without
		// a toast.
		ProductDescriptor product = contentCatalog.getProductById(tag);
		if (product != null) {
			String errorMessage = String.format(getString(R.string.format_cannot_download), getString(product.getTitleResId()));
			Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
		} else if (tag.startsWith("downloads.cartoons.") && downloadInfo instanceof FileDownloadController) {
			FileDownloadController fileDownload = (FileDownloadController) downloadInfo;
			String message = String.format(getString(R.string.format_cannot_download), fileDownload.getLabel());
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
		// Lets the next queued download start now that this one has left downloadTasks.
		resumePendingDownloads(this);
	}

	@Override
	public void onFinished(String tag, boolean isLogicalCancel) {
		Logger.verboseFormatted(logTag, "onFinish: tag=%s", tag);
		notificationManager.cancel(tag, NID);
		downloadTasks.remove(tag);
		activeDownloads.removeTag(tag);
		broadcastStatus(tag, isLogicalCancel ? "status_cancel" : "status_finish", -1);
		resumePendingDownloads(this);
		if (!isLogicalCancel) {
			ProductDescriptor product = contentCatalog.getProductById(tag);
			if (product == null) {
				if (tag.startsWith("downloads.cartoons.")) {
					// Cartoon tags carry the cartoon id after the prefix, so downloads.cartoons.42
					// tells CartoonsService that cartoon 42 is downloaded.
					startService(CartoonsService.getCartoonDownloadedIntent(getApplicationContext(), tag.replace("downloads.cartoons.", "")));
				}
			} else {
				// Records the finished product in the store for its category: skins are marked
				// seen, utensils installed, animations flagged; other categories need nothing.
				switch (product.getCategory()) {
					case SKINS:
						Skin skin = getSkinStorage().getSkin(product.getProductId());
						if (skin != null) {
							getSkinStorage().markSeen(skin.getId());
						}
						break;
					case UTENSIL:
						Utensil utensil = getUtensilStorage().findByName(product.getProductId());
						if (utensil != null) {
							getUtensilStorage().markInstalled(utensil);
						}
						break;
					case ANIMATIONS:
						getAnimationStorage().setFlag(product.getProductId());
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Starts at most one queued download per call, and only when no task in downloadTasks is
	 * downloading or unpacking. Synchronized with handleStartNewDownload so map and queue changes
	 * from the two do not interleave.
	 */
	private synchronized void resumeDownloads(Intent intent) {
		Logger.verboseFormatted(logTag, "onResumeDownloads: %s", intent);
		if (downloadTasks.isEmpty()) {
			Logger.verbose(logTag, "onResumeDownloads: queue is empty");
			return;
		} else {
			if (waitingTags.isEmpty()) {
				Logger.verbose(logTag, "onResumeDownloads: waiting queue is empty");
				return;
			} else {
				boolean isThereRunningTask = false;
				for (String tag: downloadTasks.keySet()) {
					Installation downloadTask = downloadTasks.get(tag);
					// Only an active transfer or unpacking blocks the queue; a waiting or other
					// state does not.
					if (downloadTask.getState() == InstallState.UNPACKING || downloadTask.getState() == InstallState.DOWNLOADING) {
						Logger.verboseFormatted(logTag, "onResumeDownloads: there is a task running=%s", tag);
						isThereRunningTask = true;
						break;
					}
				}
				Logger.verboseFormatted(logTag, "onResumeDownloads: isThereRunningTask=%b", isThereRunningTask);
				if (!isThereRunningTask) {
					// Polling removes the tag from the queue before startDownload, so a later
					// resume does not pick it again.
					String nextDownload = waitingTags.poll();
					if (nextDownload == null) {
						Logger.warn(logTag, "onResumeDownloads: waiting queue is empty");
						return;
					}
					Installation downloadTask = downloadTasks.get(nextDownload);
					downloadTask.startDownload();
				}
			}
		}
	}

	/**
	 * Builds the controller for a tag not yet in downloadTasks, chosen by extras: a single link
	 * with CATEGORY_FILE_DOWNLOAD gives a FileDownloadController writing to DOWNLOAD_TO_EXTRA, any
	 * other single link gives an Installation into the app's files dirs, and a link array gives a
	 * MultiDownloadController. A null link or array, or neither extra, returns without registering
	 * anything.
	 */
	private synchronized void handleStartNewDownload(Intent intent) {
		Logger.verboseFormatted(logTag, "handleStartNewDownload: %s", intent);
		String tag = intent.getStringExtra(DOWNLOAD_TAG_EXTRA);
		// a new download waits while any other download is known
		boolean mustPause = !downloadTasks.isEmpty() || !activeDownloads.isEmpty();
		Logger.verboseFormatted(logTag, "handleStartNewDownload: download=%s, mustBePaused=%b", tag, mustPause);
		Installation download = null;
		if (intent.hasExtra(DOWNLOAD_LINK_EXTRA)) {
			String url = intent.getStringExtra(DOWNLOAD_LINK_EXTRA);
			if (url == null) {
				return;
			}
			if (intent.hasCategory(CATEGORY_FILE_DOWNLOAD)) {
				String notificationTitle = intent.getStringExtra(DOWNLOAD_NOTIFICATION_TITLE);
				String downloadToPath = intent.getStringExtra(DOWNLOAD_TO_EXTRA);
				File downloadTo = new File(downloadToPath);
				download = new FileDownloadController(tag, this, downloadTo, notificationTitle);
			} else {
				download = new Installation(tag, this, tempDir, externalFilesDir);
			}
			Logger.verboseFormatted(logTag, "handleStartNewDownload: tag=%s has one url=%s", tag, url);
			download.start(url, screenWidth, screenHeight, mustPause);
		} else if (intent.hasExtra(DOWNLOAD_LINKS_EXTRA)) {
			String[] urls = intent.getStringArrayExtra(DOWNLOAD_LINKS_EXTRA);
			if (urls == null) {
				return;
			}
			Logger.verboseFormatted(logTag, "handleStartNewDownload: tag=%s has %d urls to download", tag, urls.length);
			MultiDownloadController multiDownload = new MultiDownloadController(tag, this, tempDir, externalFilesDir);
			download = multiDownload;
			multiDownload.start(urls, screenWidth, screenHeight, mustPause);
		} else {
			Logger.warn(logTag, "handleStartNewDownload: no link extra available");
			return;
		}
		// Registration happens only after a controller was started, so the early returns leave
		// nothing in the map, the active set or the queue.
		downloadTasks.put(tag, download);
		activeDownloads.addTag(tag);
		// A paused task is queued, announced as waiting with a notification, and a resume is
		// requested, which starts it at once if no other task is downloading or unpacking.
		if (mustPause) {
			waitingTags.add(tag);
			broadcastStatus(tag, "status_waiting", 0);
			showNotification(tag, download.getState(), download.getProgress());
			resumePendingDownloads(this);
		} else {
			broadcastStatus(tag, "status_downloading", 0);
		}
	}

	/**
	 * A repeated request for a known tag does not restart it: it re-broadcasts the current state
	 * with progress, then refreshes the notification. Requests without a tag are ignored.
	 */
	private void handleDownloadRequest(Intent intent) {
		String tag = intent.getStringExtra(DOWNLOAD_TAG_EXTRA);
		if (tag != null) {
			if (!downloadTasks.containsKey(tag)) {
				handleStartNewDownload(intent);
			} else {
				Installation downloadTask = downloadTasks.get(tag);
				InstallState state = downloadTask.getState();
				if (state == InstallState.DOWNLOADING) {
					broadcastStatus(tag, "status_downloading", downloadTask.getProgress());
				} else if (state == InstallState.UNPACKING) {
					broadcastStatus(tag, "status_unpacking", downloadTask.getProgress());
				} else if (state == InstallState.WAITING) {
					broadcastStatus(tag, "status_waiting", downloadTask.getProgress());
				}
				refreshTaskState(tag);
			}
		}
	}

	/**
	 * Removes the tag from the map, the active set and the waiting queue, cancels the controller
	 * if one exists, clears its notification, and broadcasts status_cancel even when the tag was
	 * unknown.
	 */
	private void handleStopDownload(Intent intent) {
		String tag = intent.getStringExtra(DOWNLOAD_TAG_EXTRA);
		if (tag != null) {
			Installation downloadTask = downloadTasks.remove(tag);
			if (downloadTask != null) downloadTask.cancel();
			activeDownloads.removeTag(tag);
			waitingTags.remove(tag);
			notificationManager.cancel(tag, NID);
			broadcastStatus(tag, "status_cancel", -1);
		} else {
			Logger.verboseFormatted(logTag, "onStopDownloadAction: unknown download=%s", tag);
		}
	}

	/**
	 * The tag's hash is the request code, giving each download its own PendingIntent;
	 * FLAG_UPDATE_CURRENT refreshes the extras when the same code is reused.
	 */
	private PendingIntent createStopPendingIntent(String tag) {
		Intent newIntent = new Intent(STOP_DOWNLOAD_ACTION);
		newIntent.setClass(this, DownloadService.class);
		newIntent.putExtra(DOWNLOAD_TAG_EXTRA, tag);
		return PendingIntent.getService(this, tag.hashCode(), newIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Fixed request code -1: every notification shares one PendingIntent that opens the main
	 * activity.
	 */
	private PendingIntent createOpenAppPendingIntent() {
		Intent resumeAppIntent = new Intent();
		resumeAppIntent.setClass(this, TalkingSmesharikiActivity.class);
		return PendingIntent.getActivity(this, -1, resumeAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Live states get their notification redrawn; a task in ERROR is dropped from the map and its
	 * notification cleared; other states are left as they are.
	 */
	private void refreshTaskState(String tag) {
		Installation downloadTask = downloadTasks.get(tag);
		if (downloadTask != null) {
			switch (downloadTask.getState()) {
					case UNPACKING:
					case DOWNLOADING:
					case WAITING:
						showNotification(tag, downloadTask.getState(), downloadTask.getProgress());
						break;
					case ERROR:
						downloadTasks.remove(tag);
						notificationManager.cancel(tag, NID);
						break;
					default:
						break;
				}
		}
	}

	/**
	 * Only catalog products and file downloads are shown; other tags, and tags no longer in
	 * downloadTasks, are skipped. The title template follows the state, with anything besides
	 * UNPACKING or DOWNLOADING shown as waiting, filled with the file label or the product title.
	 * Posting again with the same tag and NID replaces the earlier notification.
	 */
	private void showNotification(String tag, InstallState state, int progress) {
		ProductDescriptor product = contentCatalog.getProductById(tag);
		Installation downloadTask = downloadTasks.get(tag);
		if (downloadTask == null) {
			return;
		}
		boolean isFileDownload = downloadTask instanceof FileDownloadController;
		if (product == null && !isFileDownload) {
			return;
		}
		int stringResourceId = state == InstallState.UNPACKING ? R.string.format_product_unpacking : state == InstallState.DOWNLOADING ? R.string.format_product_downloading : R.string.format_product_waiting;
		String notificationTitle = isFileDownload ? String.format(getString(stringResourceId), ((FileDownloadController) downloadTask).getLabel()) : String.format(getString(stringResourceId), getString(product.getTitleResId()));
		// The controller's start time is the notification timestamp, so every update for a
		// download keeps the same time.
		Notification notification = new ProgressNotificationBuilder(this, downloadTask.getStartTime()).setTitle(notificationTitle)
						.setProgress(progress).setCancelIntent(createStopPendingIntent(tag)).setContentIntent(createOpenAppPendingIntent())
						.build();
		notificationManager.notify(tag, NID, notification);
	}

	/**
	 * The tag becomes the intent category, so a DownloadStatusBroadcastReceiver registered for
	 * that tag gets only its own updates; terminal statuses carry progress -1.
	 */
	private void broadcastStatus(String tag, String status, int progress) {
		Intent intent = new Intent("com.bridetro.talkingsmeshariki.download.DownloadService.ON_DOWNLOAD_STATUS");
		intent.addCategory(tag);
		intent.putExtra("DownloadService.DOWNLOAD_STATUS_EXTRA", status);
		intent.putExtra("DownloadService.DOWNLOAD_PROGRESS_EXTRA", progress);
		sendBroadcast(intent);
	}

	/**
	 * Requests one file saved to downloadTo and labelled with notificationTitle; the category
	 * makes handleStartNewDownload build a FileDownloadController.
	 */
	public static void startFileDownload(String tag, String url, Context context, String downloadTo, String notificationTitle) {
		Intent intent = new Intent(START_DOWNLOAD_ACTION);
		intent.setClass(context, DownloadService.class);
		intent.addCategory(CATEGORY_FILE_DOWNLOAD);
		intent.putExtra(DOWNLOAD_TAG_EXTRA, tag);
		intent.putExtra(DOWNLOAD_LINK_EXTRA, url);
		intent.putExtra(DOWNLOAD_TO_EXTRA, downloadTo);
		intent.putExtra(DOWNLOAD_NOTIFICATION_TITLE, notificationTitle);
		context.startService(intent);
	}
}
