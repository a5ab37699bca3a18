/*
 * Checks the two ways of sharing a recorded video from the choice dialog, against stubbed sign-in
 * and graph servers. setUp writes a small video to a fresh path, shows the choice dialog and keeps
 * it in choices, which choose clicks through. In the YouTube test, uploadDialog waits for each
 * upload form and watchUploads taps its listener to keep every UPLOADED bundle. submit then fills
 * and sends the form, and openWatchDialog accepts the result and returns the URL it opens.
 * tearDown clears both test sign-ins so that neither carries into the next test.
 */
package com.bridetro.talkingsmeshariki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.bridetro.stubs.server.GoogleServices;
import com.bridetro.stubs.server.GraphHost;
import com.bridetro.talkingsmeshariki.coins.CoinsStore;
import com.bridetro.talkingsmeshariki.coins.CompletionStatusStore;
import com.bridetro.talkingsmeshariki.utils.FileUtils;
import com.bridetro.talkingsmeshariki.view.YouTubeUploadDialog;
import com.bridetro.youtube.UploadListener;
import com.bridetro.youtube.UploadStatus;
import com.facebook.android.Facebook;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ShareVideoTest {
    /**
     * The Facebook test compares the posted video field with these bytes read as a string.
     */
    private static final byte[] VIDEO = "not much of a video, but bytes".getBytes();

    private final ListeningScene scene = new ListeningScene();
    private TalkingSmesharikiActivity activity;
    private Dialog choices;

    @Before
    public void setUp() throws Exception {
        scene.start();
        activity = scene.activity;
        // the video a recording made; the choice dialog shows after it
        activity.videoPath = FileUtils.newVideoPath(activity);
        FileOutputStream out = new FileOutputStream(activity.videoPath);
        out.write(VIDEO);
        out.close();
        // Idling the main looper makes the dialog show before getLatestDialog reads it.
        activity.showDialog(10);
        ShadowLooper.idleMainLooper();
        choices = ShadowDialog.getLatestDialog();
    }

    @After
    public void tearDown() {
        GoogleServices.signInForTests(null, null);
        Facebook.signInForTests(null);
        scene.stop();
    }

    private void choose(int option) {
        choices.findViewById(option).performClick();
    }

    /**
     * The choice click opens the form asynchronously, so this polls until the latest dialog is a
     * showing YouTubeUploadDialog.
     */
    private YouTubeUploadDialog uploadDialog() throws Exception {
        scene.waitFor(10000, () -> ShadowDialog.getLatestDialog() instanceof YouTubeUploadDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return (YouTubeUploadDialog) ShadowDialog.getLatestDialog();
    }

    /** Notes each upload the form hears of; the form goes on as before. */
    private void watchUploads(final YouTubeUploadDialog form, final List<Bundle> uploads) {
        // Replaces the uploader's listener. Every status is still passed to the form, so it
        // behaves as before, and only UPLOADED bundles are added, in arrival order.
        activity.youtubeUploader.setListener(new UploadListener() {
            @Override
            public void onStatus(UploadStatus status, Bundle data) {
                if (status == UploadStatus.UPLOADED) {
                    uploads.add(data);
                }
                form.onStatus(status, data);
            }
        });
    }

    /** Fills the form with the test's account and submits it. */
    private void submit(YouTubeUploadDialog form, String password, String title) {
        // The password decides the outcome: the stub refuses any pair it was not given through
        // signInForTests. The description reuses the title.
        form.emailField.setText("user@example.com");
        form.passwordField.setText(password);
        form.titleField.setText(title);
        form.descriptionField.setText(title);
        form.submitButton.performClick();
    }

    /** Waits for the watch dialog, presses OK and returns the URL it opens. */
    private String openWatchDialog() throws Exception {
        // Polls for a showing AlertDialog, since it appears only after the upload completes.
        scene.waitFor(10000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the click's handler run, so the started activity is recorded before it is
        // read.
        ShadowLooper.idleMainLooper();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        return open.getDataString();
    }

    @Test
    public void youTubeUploadOpensEachUploadsWatchUrlAndPaysThePendingOfferOnce() throws Exception {
        // Marking the youtube offer pending first is what makes the first successful upload pay
        // its points.
        new CompletionStatusStore(activity).markPending("youtube");
        // Baseline balance and the offer's points; the expected total is coins + points, paid
        // once.
        int coins = new CoinsStore(activity).getCoins();
        int points = activity.coinsManager.getRefillMethod("youtube").getPoints();
        // A copy-on-write list, so the polling test thread can read it while the listener adds to
        // it.
        List<Bundle> uploads = new CopyOnWriteArrayList<Bundle>();

        choose(R.id.choice_third);
        YouTubeUploadDialog form = uploadDialog();
        watchUploads(form, uploads);
        form.titleField.setText("My title");
        // With only the title filled, submitting must toast msg_fill_fields and send nothing.
        form.submitButton.performClick();
        assertEquals(activity.getString(R.string.msg_fill_fields), ShadowToast.getTextOfLatestToast());

        // a refused sign-in keeps the form and pays nothing
        submit(form, "wrong", "My title");
        scene.waitFor(10000, () -> activity.getString(R.string.msg_wrong_credentials).equals(ShadowToast.getTextOfLatestToast()));
        // Idling runs any pending dismissal before the form is checked to be still showing.
        ShadowLooper.idleMainLooper();
        assertTrue(form.isShowing());
        assertEquals(coins, new CoinsStore(activity).getCoins());

        // From here on the stub accepts this account with the password secret.
        GoogleServices.signInForTests("user@example.com", "secret");
        submit(form, "secret", "My title");
        String first = openWatchDialog();
        assertFalse(form.isShowing());
        assertEquals(uploads.get(0).getString("key_watch_url"), first);
        assertTrue(first, first.startsWith("https://www.youtube.com/watch?v="));
        assertEquals(coins + points, new CoinsStore(activity).getCoins());
        // The offer moves from pending to completed, which is why the second upload pays nothing.
        assertTrue(new CompletionStatusStore(activity).isCompleted("youtube"));

        // a second upload: the credentials were kept, its own URL opens, and nothing more is paid
        choose(R.id.choice_third);
        YouTubeUploadDialog again = uploadDialog();
        watchUploads(again, uploads);
        // The new form comes prefilled with the account that last signed in.
        assertEquals("user@example.com", again.emailField.getText().toString());
        assertEquals("secret", again.passwordField.getText().toString());
        submit(again, "secret", "Again");
        // Waiting for the second bundle and the form's closing means the AlertDialog found next
        // belongs to this upload.
        scene.waitFor(10000, () -> uploads.size() == 2 && !again.isShowing());
        String second = openWatchDialog();
        assertEquals(uploads.get(1).getString("key_watch_url"), second);
        assertNotEquals(first, second);
        assertEquals(coins + points, new CoinsStore(activity).getCoins());
    }

    @Test
    public void facebookUploadSendsTheVideoWithTheGrantedTokenAndToastsWhenRefused() throws Exception {
        // The stub graph server's list of received posts, read again after each action.
        List<GraphHost.Post> posts = scene.running.server.getGraph().getPosts();
        // Grants a token so the upload goes ahead without a login screen.
        Facebook.signInForTests("token");
        choose(R.id.choice_fourth);
        scene.waitFor(10000, () -> !posts.isEmpty());
        assertEquals("/me/videos", posts.get(0).path);
        assertEquals(new String(VIDEO), posts.get(0).fields.get("video"));
        File gallery = new File(FileUtils.galleryPath(activity, new File(activity.videoPath).getName()));
        // The filename is the gallery copy's path, so the video is sent from the gallery.
        assertEquals(gallery.getAbsolutePath(), posts.get(0).fields.get("filename"));

        // Without a token the upload is refused with a toast, and the post count stays at 1.
        Facebook.signInForTests(null);
        choose(R.id.choice_fourth);
        scene.waitFor(10000, () -> activity.getString(R.string.facebook_login_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, posts.size());
    }
}
