/*
 * Fullscreen dialog that collects YouTube credentials, a title and a description, and uploads them
 * through VideoUploader. It registers as the uploader's listener in onCreate and clears that in
 * onStop. Submitting with no blank field swaps in the loading view and calls upload, and status
 * callbacks touch the UI only through runOnUiThread tasks. After a successful upload it dismisses
 * itself, saves the credentials given to the uploader, grants the youtube reward if earned and
 * shows managed dialog 11 with the watch URL. After an error or rejected credentials it shows a
 * toast and rebuilds the form.
 */
package com.bridetro.talkingsmeshariki.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.coins.CoinOffer;
import com.bridetro.talkingsmeshariki.coins.RefillManager;
import com.bridetro.talkingsmeshariki.offerwall.OfferwallTask;
import com.bridetro.talkingsmeshariki.preferences.PreferencesHelper;
import com.bridetro.talkingsmeshariki.statistics.AnalyticsTracker;
import com.bridetro.talkingsmeshariki.utils.StringUtils;
import com.bridetro.youtube.UploadListener;
import com.bridetro.youtube.UploadStatus;
import com.bridetro.youtube.VideoUploader;
import com.bridetro.youtube.util.Logger;

public class YouTubeUploadDialog extends Dialog implements View.OnClickListener,
        UploadListener {
    private final static String TAG = YouTubeUploadDialog.class.getSimpleName();

    private Handler handler = new Handler();
    private boolean busy = false;
    /**
     * Built once in the constructor and reused for every callback; each task keeps a reference to
     * this dialog.
     */
    private final Runnable notAuthorizedTask;
    private final Runnable errorTask;
    private final Runnable progressTask;
    private final Runnable reloadTask;
    private final Runnable dismissTask;
    
    private VideoUploader uploader;
    private AnalyticsTracker statistics;

    Activity ownerActivity;
    /**
     * Stores the last YouTube username and a secret keyed by it. setupViews reads both, and a
     * successful upload writes them.
     */
    private PreferencesHelper credentialStore;
    private String userName;
    private RefillManager refillManager;

    /**
     * Reassigned by each setupViews call, because ProgressTask replaces the content view and the
     * form is inflated anew.
     */
    public EditText emailField;
    public EditText passwordField;
    public EditText descriptionField;
    public EditText titleField;
    public ImageButton closeButton;
    public Button submitButton;

    public YouTubeUploadDialog(Context context, String userName, VideoUploader uploader, AnalyticsTracker stats, RefillManager refillManager) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        ownerActivity = (Activity) context;
        this.notAuthorizedTask = new NotAuthorizedTask(this);
        this.errorTask =  new ErrorToastTask(this);
        this.progressTask = new ProgressTask(this);
        this.reloadTask = new ReloadTask(this);
        this.dismissTask = new DismissTask(this);
        
        this.userName = userName;
        this.uploader = uploader;
        this.statistics = stats;
        this.credentialStore = new PreferencesHelper(context);
        this.refillManager = refillManager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        uploader.setListener(this);
        setupViews();
    }

    @Override
    public void onClick(View view) {
        if (view == submitButton) {
            // Each of the four texts needs a non-whitespace character. A title of three spaces
            // trims to length 0, so the fill-fields toast is shown instead.
            if (!hasBlankField(emailText(), passwordText(), titleText(), descriptionText())) {
                // Called directly, since clicks arrive on the UI thread; the form is replaced by
                // the loading layout before the upload starts.
                progressTask.run();
                
                // The fields still point at the form views inflated before progressTask ran, so
                // their texts remain readable here.
                uploader.setUsername(emailText());
                uploader.setPassword(passwordText());
                // userName is the constructor argument, not the entered email, which reaches the
                // uploader through setUsername.
                uploader.upload(userName, titleText(), descriptionText());
            } else {
                Toast.makeText(ownerActivity, R.string.msg_fill_fields, Toast.LENGTH_SHORT)
                        .show();
            }
        } else if (view == closeButton) {
            dismiss();
        }
    }

    /**
     * Returns true at the first argument that is empty after trimming, and false when none is,
     * including when there are no arguments.
     */
    private boolean hasBlankField(String ... strings) {
        boolean hasBlank = false;
        
        for (String s: strings) {
            if (s.trim().length() == 0) {
                hasBlank = true;
                break;
            }
        }
        
        return hasBlank;
    }

    private String textOf(EditText editField) {
        return editField.getText().toString();
    }

    private String emailText() { return textOf(emailField); }
    private String passwordText() { return textOf(passwordField); }
    private String titleText() { return textOf(titleField); }
    private String descriptionText() { return textOf(descriptionField); }

    @Override
    public void onStatus(UploadStatus state, Bundle extras) {
        Logger.logVerboseFormat(TAG, "onYouTubeStateChanged: state=%s", state);
        
        // Shows a toast, then rebuilds the form so the credentials can be corrected; runOnUiThread
        // keeps that order.
        if (state == UploadStatus.NOT_AUTHORIZED) {
            ownerActivity.runOnUiThread(notAuthorizedTask);
            ownerActivity.runOnUiThread(reloadTask);
        } else if (state == UploadStatus.UPLOADED) {
            // extras must be non-null here; a missing key gives a null URL, which ShowWatchUrlTask
            // passes on unchanged.
            final String watchUrl = extras.getString("key_watch_url");
            
            // 1. Dismiss dialog
            ownerActivity.runOnUiThread(dismissTask);

            // 2. Store credentials only if provided
            if (!StringUtils.isEmpty(uploader.getUsername())) {
                // The username is saved even without a password, and the secret is keyed by that
                // username, the same key setupViews reads it back with.
                credentialStore.setYtUsername(uploader.getUsername());
                
                if (!StringUtils.isEmpty(uploader.getPassword())) {
                    credentialStore.setYtSecret(uploader.getUsername(), uploader.getPassword());
                }
            }
                     
            // 3. Grant reward
            grantYoutubeReward();

            // 4. Show dialog with watch URL
            ShowWatchUrlTask showWatchUrlTask = new ShowWatchUrlTask(ownerActivity, watchUrl);
            // Posted after dismissTask, so the upload dialog closes before dialog 11 is shown.
            ownerActivity.runOnUiThread(showWatchUrlTask);
        } else if (state == UploadStatus.AUTHORIZED) {
            // nop
        } else if (state == UploadStatus.ERROR) {
            // Same toast-then-rebuild path as NOT_AUTHORIZED, but with the generic error message.
            ownerActivity.runOnUiThread(errorTask);
            ownerActivity.runOnUiThread(reloadTask);
        } else if (state == UploadStatus.IN_PROGRESS) {
            ownerActivity.runOnUiThread(progressTask);
        } else {
            ownerActivity.runOnUiThread(dismissTask);
        }
    }

    /**
     * Runs on the callback's own thread. It grants only when the youtube offer is completed and
     * has a CoinOffer: it marks the offer as a pending refill and posts an OfferwallTask with its
     * coin count to the UI thread.
     */
    private void grantYoutubeReward() {
        if (refillManager.isCompleted("youtube")) {
            final CoinOffer earnedCoins = refillManager.getRefillMethod("youtube");
            if (earnedCoins != null) {
                refillManager.onPendingRefill(earnedCoins);
                
                final OfferwallTask task = new OfferwallTask(ownerActivity, earnedCoins.getCoins());
                ownerActivity.runOnUiThread(task);
            }
        }
    }

    final void setupViews() {
        // Inflating a fresh layout replaces any loading view, so every reference below is
        // refreshed and the listeners are attached again.
        setContentView(R.layout.ui_dialog_youtube);

        submitButton = (Button) findViewById(R.id.submitButton);
        closeButton = (ImageButton) findViewById(R.id.backButton);
        titleField = (EditText) findViewById(R.id.titleField);
        descriptionField = (EditText) findViewById(R.id.descriptionField);
        emailField = (EditText) findViewById(R.id.emailField);
        passwordField = (EditText) findViewById(R.id.passwordField);

        // Fill in stored values, if any
        String email = credentialStore.getYtUsername();
        // Looked up with the stored username, the key under which onStatus saved the secret.
        String password = credentialStore.getYtSecret(email);
        
        if (!StringUtils.isEmpty(email)) {
            emailField.setText(email);
        }
        
        if (!StringUtils.isEmpty(password)) {
            passwordField.setText(password);
        }
        
        submitButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        
        // After the dialog stops, upload status callbacks no longer reach it.
        uploader.setListener(null);
    }
}
