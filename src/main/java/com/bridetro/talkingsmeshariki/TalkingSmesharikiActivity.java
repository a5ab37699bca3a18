/*
 * Main screen of the app: onCreate checks the install state and either shows an install dialog and
 * stops there, or builds the animated scene: a PlaybackHandler drawing on the SurfaceView, a
 * TouchHandler feeding it, and a MenuController. onStart creates or restarts a SceneController,
 * which reports back through onMeasuringFinished or onError, after which the coin, utensil, offer
 * wall and push helpers exist. Recording runs from onRecordingStarted to onRecordingFinished; it
 * gathers video fragments and waits for the WAV writer to go idle, and runWithVideo later turns
 * those fragments into a video file to share. Fragments pushed onto the back stack pause the
 * scene, and an empty stack resumes it, so scene, renderer, sceneStarted and the back stack count
 * are the shared state that most lifecycle methods test.
 */
package com.bridetro.talkingsmeshariki;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.bridetro.recording.FrameLimitListener;
import com.bridetro.recording.FrameRecorder;
import com.bridetro.wav.WavFileWriter;
import com.bridetro.wav.WriteIdleListener;
import com.bridetro.talkingsmeshariki.animation.AnimationSet;
import com.bridetro.talkingsmeshariki.animation.AnimationTrack;
import com.bridetro.talkingsmeshariki.animation.PlaybackHandler;
import com.bridetro.talkingsmeshariki.layers.menu.MenuController;
import com.bridetro.talkingsmeshariki.layers.menu.SharedStatus;
import com.bridetro.talkingsmeshariki.animation.touch.InteractivityEvent;
import com.bridetro.talkingsmeshariki.animation.touch.TouchEventListener;
import com.bridetro.talkingsmeshariki.animation.touch.TouchHandler;
import com.bridetro.talkingsmeshariki.animations.StoreFragment;
import com.bridetro.talkingsmeshariki.ads.AdBanner;
import com.bridetro.talkingsmeshariki.ads.StatsCallback;
import com.bridetro.talkingsmeshariki.cartoons.CartoonsMainFragment;
import com.bridetro.talkingsmeshariki.coins.CoinsStore;
import com.bridetro.talkingsmeshariki.coins.RefillManager;
import com.bridetro.talkingsmeshariki.coins.RefillType;
import com.bridetro.talkingsmeshariki.dialog.ChoiceDialogFactory;
import com.bridetro.talkingsmeshariki.dialog.InstallDialogFragment;
import com.bridetro.talkingsmeshariki.dialog.StoryDialogFactory;
import com.bridetro.talkingsmeshariki.preferences.PreferencesHelper;
import com.bridetro.talkingsmeshariki.inapp.InAppManager;
import com.bridetro.talkingsmeshariki.inapp.ProductPurchaseListener;
import com.bridetro.talkingsmeshariki.install.InstallManager;
import com.bridetro.talkingsmeshariki.install.InstallState;
import com.bridetro.talkingsmeshariki.utils.FileUtils;
import com.bridetro.talkingsmeshariki.utils.Logger;
import com.bridetro.talkingsmeshariki.offerwall.OfferWallService;
import com.bridetro.talkingsmeshariki.offerwall.OfferwallManager;
import com.bridetro.talkingsmeshariki.offerwall.OfferwallStorage;
import com.bridetro.talkingsmeshariki.push.PushService;
import com.bridetro.talkingsmeshariki.push.PushStorage;
import com.bridetro.talkingsmeshariki.skin.SkinManager;
import com.bridetro.talkingsmeshariki.sound.SoundManager;
import com.bridetro.talkingsmeshariki.statistics.AnalyticsTracker;
import com.bridetro.talkingsmeshariki.statistics.ResultCode;
import com.bridetro.talkingsmeshariki.utensil.Utensil;
import com.bridetro.talkingsmeshariki.utensil.UtensilManager;
import com.bridetro.talkingsmeshariki.video.facebook.VideoShareHandler;
import com.bridetro.talkingsmeshariki.video.log.GenerateVideoController;
import com.bridetro.talkingsmeshariki.video.log.GenerateVideoTask;
import com.bridetro.talkingsmeshariki.video.log.VideoFragment;
import com.bridetro.talkingsmeshariki.view.CheckButton;
import com.bridetro.talkingsmeshariki.view.DialogFactory;
import com.bridetro.youtube.VideoUploader;
import com.bridetro.youtube.util.AppInfo;
import com.tapjoy.TapjoyConnect;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import net.wellevo.lib.MonetizationInitializer;
import net.wellevo.lib.exception.PurchaseException;

/**
 * Besides being the activity, it is the callback target for several parts: the renderer takes it
 * as a track, SceneController.start gets it as scene listener, the WAV writer and
 * GenerateVideoController call back into it, and TouchHandler sends it interactivity events.
 */
public class TalkingSmesharikiActivity extends FragmentActivity implements FragmentManager.OnBackStackChangedListener, View.OnClickListener, WriteIdleListener, TouchEventListener, AnimationTrack, SceneListener, GenerateVideoController.GenerateVideoListener {

    static {
        // Runs once when the class is initialized, before any instance exists; if the native
        // library cannot be loaded, class initialization fails with an UnsatisfiedLinkError.
        System.loadLibrary("vid");
    }

    /**
     * Holds the single label "idle"; getLabels returns this same set whenever removable labels are
     * asked for.
     */
    private static final HashSet<String> IDLE_STATES = new HashSet<String>();

    static {
        IDLE_STATES.add("idle");
    }

    static final String LOG_TAG = TalkingSmesharikiActivity.class.getSimpleName();

    private SurfaceView surfaceView;
    private SoundManager soundManager;
    CheckButton toggleButton;
    ImageButton backButton;
    private ImageButton menuButton;
    PlaybackHandler renderer;
    private FrameRecorder frameRecorder;
    SceneController scene;
    private GenerateVideoController videoController;
    Handler uiHandler;
    private TouchHandler touchHandler;
    private InAppManager inAppManager;
    MenuController menuController;
    private SharedStatus sharedStatus;
    VideoUploader youtubeUploader;
    /**
     * Tested in onWindowFocusChanged, onResume and onStop; when it is false at onStop, the scene
     * and renderer are destroyed and onStart has to rebuild them.
     */
    boolean sceneStarted = false;
    private SkinManager skinManager;
    private UtensilManager utensilManager;
    RefillManager coinsManager;
    /**
     * Copy of the recorder's fragment list, taken in onRecordingFinished; runWithVideo needs it to
     * be non-null before it can generate a video.
     */
    LinkedList<VideoFragment> videoFragments;
    /**
     * Null until runWithVideo picks a path; a cancelled generation deletes the file and resets
     * this to null, so the next share request regenerates it.
     */
    String videoPath;
    private String videoSplashImage;
    private int videoWidth;
    private int videoHeight;
    ScreenStateReceiver screenReceiver;
    private AdBanner adBanner;
    /**
     * Set from an intent extra and consumed by onStart, which pops the whole back stack and then
     * clears the flag.
     */
    private boolean closeAllFragments = false;
    /**
     * Reset on every handled intent and set only when the magazine action is posted.
     */
    private boolean handlingAction;
    private PreferencesHelper appSettings;
    private AnimationSet sceneResources;
    private InstallManager installManager;
    private OfferwallStorage offerWallStorage;
    private OfferwallManager offerWallManager;
    private PushStorage pushStorage;

    /**
     * Posted to the UI thread by onIdle once the WAV writer has finished writing its samples.
     */
    private final Runnable samplesWrittenTask = new ReplaceDialogRunnable(this);

    /**
     * Scheduled 4000 ms after the scene resumes and removed on pause or when a fragment covers the
     * scene.
     */
    final Runnable keepAliveTask = new NoOpRunnable(this);

    private Runnable errorDialogTask = new ShowDialogRunnable(this);

    /**
     * Given to the FrameRecorder that onStart creates.
     */
    private FrameLimitListener frameLimitListener = new ActivityCallbackAdapter(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.main);
        AppInfo appInfo = new AppInfo(getApplicationContext());
        uiHandler = new Handler();
        appSettings = new PreferencesHelper(this);
        // Debuggable builds send the data-transfer broadcast on every start; other builds send it
        // only until the preferences record that the transfer was performed.
        if (appInfo.isDebuggable() || !appSettings.isDataTransferPerformed()) {
            sendBroadcast(new Intent("com.bridetro.talkingsmeshariki.compatibility.ACTION_TRANSFER_DATA_TO_NEW_VERSION"));
        }
        installManager = InstallManager.getInstance(this);
        boolean installed = installManager.isInstalled();
        InstallState state = installManager.getState();
        // DOWNLOADING and UNPACKING show the install dialog in mode 0, ERROR shows it in mode 1,
        // and IDLE without an install starts one; an IDLE state that is already installed falls
        // through to default. Only default may build the scene.
        switch (state) {
            case DOWNLOADING:
            case UNPACKING:
                InstallDialogFragment.show(getSupportFragmentManager(), 0);
                appSettings.setOldUser(false);
                break;
            case ERROR:
                InstallDialogFragment.show(getSupportFragmentManager(), 1);
                appSettings.setOldUser(false);
                break;
            case IDLE:
                if (!installed) {
                    // The net effect is that FIRST_RUN ends up true whatever it held before.
                    if (!appSettings.getBoolean("FIRST_RUN", false)) {
                        appSettings.saveBoolean("FIRST_RUN", true);
                    }
                    InstallDialogFragment dialog = InstallDialogFragment.show(getSupportFragmentManager(), 0);
                    // The dialog is set as listener before the installation starts, so it gets
                    // progress from the start; an archive that is already downloaded is passed on
                    // so the installer can use it.
                    boolean hasArchive = installManager.hasDownloadedArchive();
                    installManager.setListener(dialog);
                    installManager.startInstallation(hasArchive);
                    appSettings.setOldUser(false);
                    break;
                }
                // already installed: continue with the default branch
            default:
                // Even when installed, a leftover downloaded archive is installed again first, and
                // the break skips the scene setup for this launch.
                installManager.reset();
                if (installManager.hasDownloadedArchive()) {
                    InstallDialogFragment dialog = InstallDialogFragment.show(getSupportFragmentManager(), 0);
                    installManager.setListener(dialog);
                    installManager.startInstallation(true);
                    break;
                }
                if (!appSettings.hasOldUserFlag()) {
                    appSettings.setOldUser(true);
                }
                if (getResources().getBoolean(R.bool.enable_push)) {
                    startService(PushService.createGetPushesIntent(this));
                }
                // From here on the content is installed: the progress bar is hidden and the scene
                // is built from files under the app's external files directory.
                findViewById(R.id.progress_bar).setVisibility(View.GONE);
                File dataDir = getExternalFilesDir(null);
                File soundDir = new File(dataDir, getString(R.string.sounds_dir));
                File soundListing = new File(dataDir, getString(R.string.sound_listing));
                surfaceView = (SurfaceView) this.findViewById(R.id.surfaceView);
                soundManager = SoundManager.getInstance(getApplicationContext());
                skinManager = SkinManager.getInstance(getApplicationContext());
                // Written only once: true when exactly one skin exists, false when there are
                // several. With zero skins the key stays unset and is checked again on the next
                // start.
                if (!appSettings.hasKey("key_listening_updated")) {
                    if (skinManager.getSkins().length == 1) {
                        appSettings.putBooleanCommit("key_listening_updated", true);
                    } else if (skinManager.getSkins().length > 1) {
                        appSettings.putBooleanCommit("key_listening_updated", false);
                    }
                }
                // The animation set for the current skin decides the scene size, and that size is
                // also used for generated videos.
                sceneResources = AnimationSet.load(getApplicationContext(), soundListing.getAbsolutePath(), soundDir.getAbsolutePath(), skinManager.getCurrentSkin());
                videoWidth = sceneResources.getWidth();
                videoHeight = sceneResources.getHeight();
                videoSplashImage = sceneResources.getVideoSplashImage();
                renderer = new PlaybackHandler(surfaceView, sceneResources, soundManager, AnalyticsTracker.getInstance(getApplicationContext()));
                Display display = getWindow().getWindowManager().getDefaultDisplay();
                int displayWidth;
                // Display.getSize exists from API 13; older devices fall back to the deprecated
                // getWidth.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                    Point size = new Point();
                    display.getSize(size);
                    displayWidth = size.x;
                } else {
                    displayWidth = display.getWidth();
                }
                // A monetization setup failure is only logged, and startup goes on without it.
                try {
                    new MonetizationInitializer(getApplicationContext());
                } catch (PurchaseException e) {
                    Logger.errorThrowable(LOG_TAG, "monetizationInitializer error", e);
                }
                // The handler gets both the scene size and the real display width, so it can map
                // screen touches onto scene coordinates; this activity receives its events through
                // onEvent.
                touchHandler = new TouchHandler(this, surfaceView, renderer, sceneResources.getWidth(), sceneResources.getHeight(), displayWidth, this);
                surfaceView.setOnTouchListener(touchHandler);
                toggleButton = (CheckButton) this.findViewById(R.id.checkBtn);
                sharedStatus = new SharedStatus(getApplicationContext());
                menuController = new MenuController(this, renderer, appSettings, AnalyticsTracker.getInstance(getApplicationContext()), sharedStatus);
                setVolumeControlStream(AudioManager.STREAM_MUSIC);
                inAppManager = new InAppManager(this);
                youtubeUploader = new VideoUploader(getResources().getStringArray(R.array.youtube_scope), appInfo, getString(R.string.em_account_name), getString(R.string.youtube_uploader));
                menuButton = (ImageButton) this.findViewById(R.id.extMenuBtn);
                menuButton.setOnClickListener(this);
                backButton = (ImageButton) this.findViewById(R.id.backBtn);
                backButton.setOnClickListener(this);
                // Registers the activity as a track; onTrackChanged removes it again on the first
                // track change.
                renderer.addTrack(this);
                adBanner = new AdBanner(this, new StatsCallback(AnalyticsTracker.getInstance(getApplicationContext())), appSettings.getPreferences());
                // Counted only on launches that reach the scene, not on install runs.
                appSettings.incrementStartCount();
                if (getResources().getBoolean(R.bool.enable_tapjoy)) {
                    TapjoyConnect.enableLogging(appInfo.isDebuggable());
                    TapjoyConnect.requestTapjoyConnect(this, "YOUR_TAPJOY_APP_ID", "YOUR_TAPJOY_SECRET_KEY");
                }
                // The back stack listener is registered only on this path. onBackStackChanged uses
                // menuController and backButton, which are set above.
                getSupportFragmentManager().addOnBackStackChangedListener(this);
                // Intents are handled only once the scene is built; intents that arrive later go
                // through onNewIntent.
                handleIntent(getIntent());
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The intent is processed before the super call hands it on.
        handleIntent(intent);
        super.onNewIntent(intent);
    }

    private void handleIntent(Intent intent) {
        handlingAction = false;
        if (intent.hasCategory("com.bridetro.talkingsmeshariki.push.NOTIFICATION")) {
            String pushId = intent.getStringExtra("extra_push_id");
            AnalyticsTracker.getInstance(getApplicationContext()).trackPushTap(pushId);
        }
        if (intent.hasExtra("extra_close_all_fragments")) {
            closeAllFragments = intent.getBooleanExtra("extra_close_all_fragments", false);
        }
        // coinsManager is created only in onMeasuringFinished, so it is still null when onCreate
        // calls this and the refill extra is ignored; the extra takes effect only for intents that
        // arrive after the scene has measured.
        if (intent.hasExtra("extra_refill_method_id")) {
            String id = intent.getStringExtra("extra_refill_method_id");
            if (coinsManager != null) {
                RefillType type = coinsManager.getRefillMethod(id).getType();
                if (type == RefillType.YOUTUBE_UPLOAD) {
                    // Only YouTube-upload refills open a dialog; id 15 is built by
                    // onCreateDialog(int, Bundle) from these same extras.
                    showDialog(15, intent.getExtras());
                }
            }
        }
        handleAction(intent);
    }

    private void handleAction(Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            Logger.verboseFormatted(LOG_TAG, "handleAction: %s", action);
            if (action.equalsIgnoreCase("com.bridetro.talkingsmeshariki.ACTION_OPEN_MAGAZINE")) {
                Bundle extras = intent.getExtras();
                handlingAction = true;
                // Posted instead of run directly, so the story dialog opens after the current
                // lifecycle callback has finished.
                ShowPushStoryRunnable runnable = new ShowPushStoryRunnable(this, extras);
                uiHandler.post(runnable);
            }
        }
    }

    /**
     * Three cases: an existing file is shared at once, a missing file with no generation running
     * starts one, and a request made while a controller is active is ignored.
     */
    void runWithVideo(VideoShareHandler handler) {
        if (FileUtils.fileExists(videoPath)) {
            Logger.debugFormatted(LOG_TAG, "Video file [%s] is already created, executing action", videoPath);
            handler.share(videoPath, this);
        } else if (videoController == null) {
            videoPath = FileUtils.newVideoPath(this);
            // Requires videoFragments from a finished recording; it is null before the first
            // recording.
            VideoFragment[] videoFragmentArray = videoFragments.toArray(new VideoFragment[0]);
            GenerateVideoTask generateVideoTask = new GenerateVideoTask(getApplicationContext(), videoWidth, videoHeight, handler, videoFragmentArray, videoSplashImage, videoPath);
            videoController = new GenerateVideoController(generateVideoTask, this);
            // The controller is assigned before showDialog(9), because onCreateDialog(9) asks
            // videoController for the dialog.
            showDialog(9);
            videoController.start();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Logger.verboseFormatted(LOG_TAG, "onWindowFocusChanged: hasFocus=%b", hasFocus);
        super.onWindowFocusChanged(hasFocus);
        // The scene follows window focus only when no fragment covers it; with a fragment shown,
        // onBackStackChanged controls it instead.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            if (hasFocus) {
                if (scene != null) {
                    scene.resume();
                }
            } else if (scene != null) {
                scene.pause();
            }
        }
        if (sceneStarted) {
            menuController.onPause();
            runOnUiThread(new ControlsVisibilityRunnable(this, hasFocus));
        }
        if (hasFocus) {
            // On regaining focus, a FocusWindowRunnable runs one second later through the decor
            // view's queue.
            getWindow().getDecorView().postDelayed(new FocusWindowRunnable(this), 1000);
        }
    }

    /**
     * Cancels any touch interaction in progress, shows the menu button and background frame, then
     * opens the choice dialog (id 10, from buildPurchaseDialog).
     */
    final void showPausedScreen() {
        renderer.cancelInteractivity();
        findViewById(R.id.extMenuBtn).setVisibility(View.VISIBLE);
        findViewById(R.id.background_frame).setVisibility(View.VISIBLE);
        showDialog(10);
    }

    @Override
    public void onBackPressed() {
        // While the renderer has a sequencer, Back pauses the scene and unchecks the toggle
        // instead of leaving the activity.
        if (renderer != null && renderer.hasSequencer()) {
            showPausedScreen();
            toggleButton.setChecked(false);
        } else {
            getSupportFragmentManager().getBackStackEntryCount();
            super.onBackPressed();
        }
    }

    @Override
    public void onIdle() {
        Logger.verbose(LOG_TAG, "samplesWritten");
        // runOnUiThread runs the task at once when called on the UI thread and otherwise posts it,
        // so the dialog swap always happens on the UI thread.
        runOnUiThread(samplesWrittenTask);
    }

    /**
     * Called by the scene once it has measured. Each helper is created only when missing, so a
     * second call reuses the existing ones; a new CoinsStore is made every time but is passed on
     * only when the RefillManager is first created.
     */
    @Override
    public void onMeasuringFinished() {
        if (offerWallStorage == null) {
            offerWallStorage = new OfferwallStorage(this);
            offerWallStorage.load();
        }
        if (offerWallManager == null) {
            offerWallManager = new OfferwallManager(this, offerWallStorage);
        }
        if (pushStorage == null) {
            pushStorage = new PushStorage(this);
            pushStorage.loadFromFile();
        }
        if (utensilManager == null) {
            utensilManager = new UtensilManager(getApplicationContext());
            // Needs renderer and the newly created utensilManager.
            applyAnimations();
        }
        CoinsStore coinsStore = new CoinsStore(this);
        if (coinsManager == null) {
            coinsManager = new RefillManager(this, coinsStore);
            // Tap points are requested once here and again on each onResume while the scene is
            // showing.
            coinsManager.requestTapPoints();
        }
        menuController.setUtensilManager(utensilManager);
        menuController.setSkinManager(skinManager);
        // Starting the scene has to touch views, so it is queued on the UI thread.
        runOnUiThread(new SceneStartRunnable(this));
    }

    @Override
    public void onError() {
        runOnUiThread(errorDialogTask);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.extMenuBtn) {
            showCartoons();
        } else if (id == R.id.backBtn) {
            Bundle args = new Bundle();
            showCategories(args);
        }
    }

    private void showCartoons() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment = new CartoonsMainFragment();
        // Added to the back stack so onBackStackChanged sees height 1 and pauses the scene; Back
        // then pops it and resumes.
        transaction.replace(R.id.container, fragment);
        transaction.addToBackStack("cartoons");
        transaction.commit();
    }

    /**
     * Uses coinsManager and inAppManager without null checks, so it must not run before
     * onMeasuringFinished has created coinsManager.
     */
    void showCategories(Bundle args) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        StoreFragment fragment = new StoreFragment();
        fragment.setArguments(args);
        fragment.setCoinBalance(coinsManager.getCoinsStore());
        fragment.setProductRepository(inAppManager.getStore());
        transaction.replace(R.id.container, fragment);
        transaction.addToBackStack("categories");
        transaction.commit();
    }

    @Override
    protected void onStart() {
        Logger.verbose(LOG_TAG, "onStart");
        super.onStart();
        // While the app is not installed, only the Installation view is tracked; renderer stays
        // null, and the early return below skips the rest.
        if (!installManager.isInstalled()) {
            AnalyticsTracker.getInstance(getApplicationContext()).trackView("Installation");
        }
        // onStop discards the renderer when the scene never started, so here a new one is built
        // and handed to the menu and touch handlers, which still hold the old one.
        if (renderer == null && installManager.isInstalled() && sceneResources != null) {
            renderer = new PlaybackHandler(surfaceView, sceneResources, soundManager, AnalyticsTracker.getInstance(getApplicationContext()));
            renderer.addTrack(this);
            menuController.setPlaybackHandler(renderer);
            touchHandler.setEngine(renderer);
        } else if (renderer == null) {
            return;
        }
        // An existing scene is only told the activity started, and only when no fragment covers
        // it; otherwise a new SceneController is built and started with this activity as listener.
        if (scene != null) {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                AnalyticsTracker.getInstance(getApplicationContext()).trackView("Main");
                scene.onStartActivity();
            }
        } else {
            AnalyticsTracker.getInstance(getApplicationContext()).trackView("Main");
            scene = new SceneController(renderer, getApplicationContext(), SoundManager.getInstance(this), AnalyticsTracker.getInstance(getApplicationContext()), appSettings);
            scene.start(this);
        }
        if (screenReceiver == null) {
            screenReceiver = new ScreenStateReceiver(this);
        }
        // The receiver is registered on every start and unregistered in onStop, and gets the
        // current scene each time because the scene may have been rebuilt.
        screenReceiver.setSceneController(scene);
        screenReceiver.setSceneWasActive(sceneStarted);
        screenReceiver.register();
        // The recorder is made once and reused, but the animation listener is set again each time
        // because the renderer may be new.
        if (frameRecorder == null) {
            frameRecorder = new FrameRecorder(scene, menuController, frameLimitListener);
        }
        renderer.setAnimationListener(frameRecorder);
        toggleButton.setOnClickListener(new ToggleClickListener(this));
        if (offerWallManager != null && appSettings.isOffersUpdated()) {
            startService(OfferWallService.createCheckIntent(this));
        }
        // popBackStackImmediate returns false once the stack is empty, so the loop pops every
        // fragment synchronously before the flag is cleared.
        if (closeAllFragments) {
            while (getSupportFragmentManager().popBackStackImmediate()) {
            }
            closeAllFragments = false;
        }
    }

    /**
     * Frame capture and audio encoding are switched on together so the picture and the sound cover
     * the same span.
     */
    final void onRecordingStarted() {
        Logger.verbose(LOG_TAG, "Started recording frames");
        frameRecorder.startRecording();
        scene.enableEncoding();
    }

    /**
     * Order matters: audio is stopped and encoding is turned off first, the renderer is frozen so
     * no frames are added, and the fragment list is copied before the recorder is stopped, dumped
     * and reset.
     */
    final void onRecordingFinished() {
        Logger.verbose(LOG_TAG, "Finished recording frames");
        scene.stopAnyAudio();
        scene.disableEncoding();
        menuController.dismissDialog();
        renderer.setFrozen(true);
        videoFragments = new LinkedList<VideoFragment>(frameRecorder.getFramesLog().getVideoFragments());
        frameRecorder.stopRecording();
        frameRecorder.getFramesLog().dump();
        frameRecorder.resetRecording();
        WavFileWriter wavWriter = scene.getWavWriter();
        // If the WAV writer already finished, the choice dialog opens at once; otherwise the
        // progress dialog (id 1) stays until onIdle posts samplesWrittenTask.
        if (wavWriter.isIdle()) {
            showDialog(10);
        } else {
            wavWriter.setListener(this);
            showDialog(1);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.verbose(LOG_TAG, "onPause");
        // Everything here depends on the scene; before it exists, for example during installation,
        // pause does nothing.
        if (scene != null) {
            scene.pause();
            inAppManager.release();
            menuController.onPause();
            uiHandler.removeCallbacks(keepAliveTask);
            if (adBanner != null) {
                adBanner.hideAd();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.verboseFormatted(LOG_TAG, "onResume: sceneStarted=%b", sceneStarted);
        // Resume work runs only when the scene exists and no fragment covers it. Without window
        // focus, a started scene is paused instead, and onWindowFocusChanged resumes it later.
        if (scene != null && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            if (coinsManager != null) {
                coinsManager.requestTapPoints();
            }
            if (hasWindowFocus()) {
                scene.resume();
            } else if (sceneStarted) {
                scene.pause();
            }
            if (adBanner != null) {
                adBanner.scheduleRefresh();
            }
            uiHandler.postDelayed(keepAliveTask, 4000L);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Logger.verbose(LOG_TAG, "onSaveInstanceState");
        // Guards against a null bundle so the analytics state always has a bundle to write into.
        if (outState == null) {
            outState = new Bundle();
        }
        AnalyticsTracker.getInstance(getApplicationContext()).saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        Logger.verbose(LOG_TAG, "onRestoreInstanceState");
        // With a null bundle both the analytics restore and the super call are skipped.
        if (savedState != null) {
            AnalyticsTracker.getInstance(getApplicationContext()).restoreState(savedState);
            super.onRestoreInstanceState(savedState);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // Handles dialogs that need arguments; Activity's default for this overload delegates to
        // onCreateDialog(int), so ids not matched here end up in the single-argument method.
        Dialog dialog = null;
        if (id == 11) {
            // Id 11 becomes the watch dialog only when a watch URL is supplied; otherwise it goes
            // to the default handling.
            if (args == null) {
                dialog = super.onCreateDialog(id, args);
            } else {
                String watchUrl = args.getString("key_watch_url");
                if (watchUrl == null) {
                    dialog = super.onCreateDialog(id, args);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setCancelable(false);
                    builder.setMessage(R.string.watch_on_youtube);
                    builder.setPositiveButton(android.R.string.ok, new OpenWatchUrlListener(this, watchUrl));
                    builder.setNegativeButton(android.R.string.no, new DismissDialogListener(this));
                    dialog = builder.create();
                }
            }
        } else if (id == 15) {
            dialog = DialogFactory.createPromptDialog(this, args);
        } else if (id == 13) {
            dialog = null;
        } else if (id == 17) {
            // The listener gets the same args as the dialog so that a click can act on the story
            // it shows.
            MagazineDialogClickListener listener = new MagazineDialogClickListener(this, args);
            dialog = StoryDialogFactory.createStoryDialog(this, args, listener);
        } else {
            dialog = super.onCreateDialog(id, args);
        }
        return dialog;
    }

    /**
     * showDialog caches the dialog it builds for each id; id 9 is removed after each generation so
     * the next one asks the new controller.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        if (id == 1) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.please_wait));
            dialog = progressDialog;
        } else if (id == 3) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.sorry_error));
            builder.setOnKeyListener(new DismissOnKeyListener(this));
            dialog = builder.create();
        } else if (id == 9) {
            // Requires videoController to be set; runWithVideo assigns it before calling
            // showDialog(9).
            dialog = videoController.getDialog(this);
        } else if (id == 10) {
            dialog = buildPurchaseDialog();
        } else if (id == 8) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setMessage(R.string.no_facebook);
            builder.setPositiveButton(android.R.string.ok, new KillProcessListener(this));
            dialog = builder.create();
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Stops the scene and sound, deletes any generated video file and detaches touch handling from
     * the surface; each field is set to null so the steps are not repeated.
     */
    private void releaseSceneResources() {
        if (scene != null) {
            scene.requestDestroy();
            scene = null;
        }
        if (soundManager != null) {
            soundManager.stop();
            soundManager = null;
        }
        FileUtils.deleteFile(videoPath);
        frameRecorder = null;
        if (surfaceView != null) {
            surfaceView.setOnTouchListener(null);
            surfaceView = null;
        }
    }

    @Override
    protected void onDestroy() {
        Logger.verbose(LOG_TAG, "onDestroy");
        releaseSceneResources();
        if (renderer != null) {
            // The surface holder is detached before the renderer reference is dropped.
            renderer.detachHolder();
        }
        renderer = null;
        if (menuController != null) {
            menuController.onDestroy();
            menuController = null;
        }
        if (touchHandler != null) {
            touchHandler.clearListener();
        }
        touchHandler = null;
        if (inAppManager != null) {
            // Clears the purchase listener so the store no longer calls back into the destroyed
            // activity.
            inAppManager.getStore().setPurchaseListener((ProductPurchaseListener) null);
        }
        if (adBanner != null) {
            adBanner.destroyAd();
        }
        // Matches the listener registration in onCreate.
        getSupportFragmentManager().removeOnBackStackChangedListener(this);
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        Logger.verbose(LOG_TAG, "onStop");
        if (scene != null) {
            scene.onActivityStop();
            // A scene that never started is destroyed along with its renderer here, and onStart
            // rebuilds both on the next start.
            if (!sceneStarted) {
                scene.requestDestroy();
                scene = null;
                renderer.detachHolder();
                renderer = null;
            }
        }
        if (screenReceiver != null) {
            screenReceiver.unregister();
        }
        if (installManager != null) {
            // The install dialog stops getting progress while the activity is stopped.
            installManager.setListener(null);
        }
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.verboseFormatted(LOG_TAG, "onActivityResult: requestCode=%d, resultCode=%d", requestCode, resultCode);
        if (requestCode == 32) {
            ResultCode status = ResultCode.OK;
        } else if (requestCode == 44) {
            ResultCode status = ResultCode.OK;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private Dialog buildPurchaseDialog() {
        // The choice dialog's buttons are handled by a DialogActionListener bound to this
        // activity.
        DialogActionListener clickListener = new DialogActionListener(this);
        return ChoiceDialogFactory.createChoiceDialog(this, clickListener);
    }

    @Override
    public void onGenerateVideoDone(VideoShareHandler shareHandler) {
        // Clearing the controller lets runWithVideo start a new generation, and removeDialog makes
        // the next id 9 dialog come from the new controller.
        videoController = null;
        removeDialog(9);
        // The finished file is shared through the handler passed when generation started.
        if (videoPath != null) {
            shareHandler.share(videoPath, this);
        }
    }

    @Override
    public void onGenerateVideoCancel(VideoShareHandler shareHandler) {
        videoController = null;
        removeDialog(9);
        // Deletes the partial file and clears the path, so the next share request regenerates the
        // video instead of sharing the partial file.
        if (videoPath != null) {
            new File(videoPath).delete();
            videoPath = null;
        }
    }

    @Override
    public void onGenerateVideoAbort(VideoShareHandler shareHandler) {
    }

    @Override
    public Set<String> getLabels(boolean removableOnly) {
        // Returns the "idle" set for removable labels and null for every other request.
        return removableOnly ? IDLE_STATES : null;
    }

    @Override
    public void onTrackChanged() {
        // The activity removes itself as a track on the first track change, so later changes do
        // not reach it.
        renderer.removeTrack(this);
    }

    @Override
    public void onEvent(InteractivityEvent event) {
        Logger.verboseFormatted(LOG_TAG, "onEvent: event=%s", event.toString());
    }

    public UtensilManager getUtensilManager() {
        return utensilManager;
    }

    /**
     * Posted 100 ms after the back stack empties, through the back button's message queue.
     */
    private final Runnable showViewsTask = new ShowViewsRunnable(this);

    private final Runnable hideViewsTask = new HideViewsRunnable(this);

    @Override
    public void onBackStackChanged() {
        // Only heights 1 and 0 are handled. Going from 0 to 1 (opening the store) hides the views
        // and pauses the scene; going from 1 to 2 does nothing; popping from 2 back to 1 runs the
        // pause branch again; going from 1 to 0 resumes the scene.
        int stackHeight = getSupportFragmentManager().getBackStackEntryCount();
        if (stackHeight == 1) {
            runOnUiThread(hideViewsTask);
            if (scene != null) {
                scene.pause();
            }
            uiHandler.removeCallbacks(keepAliveTask);
            // Relies on menuController being set; the listener is registered only after onCreate
            // has built it.
            menuController.onPause();
        } else if (stackHeight == 0) {
            AnalyticsTracker.getInstance(getApplicationContext()).trackView("Main");
            backButton.postDelayed(showViewsTask, 100);
            menuController.refreshIcons();
            if (scene != null) {
                scene.resume();
                // The keep-alive task is scheduled only when a scene exists to resume.
                uiHandler.postDelayed(keepAliveTask, 4000L);
            }
        }
    }

    public SceneController getScene() {
        return scene;
    }

    public InAppManager getInAppManager() {
        return inAppManager;
    }

    public void selectLayer(String state) {
        // Switches the skin on the renderer's current animation set, so the renderer must be
        // non-null.
        renderer.getAnimationSet().setSkin(state);
    }

    /**
     * Requires both utensilManager and renderer to be set.
     */
    public void applyAnimations() {
        // Only utensils that are switched on become scene targets, so this must run again after
        // they change.
        Utensil[] items = utensilManager.getTurnedOnUtensils();
        renderer.setSceneTargets(items);
    }

    public boolean isSceneStarted() {
        return sceneStarted;
    }

    public MenuController getMenuController() {
        return menuController;
    }

}
