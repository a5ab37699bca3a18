package com.bridetro.talkingsmeshariki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.bridetro.talkingsmeshariki.coins.CoinsStore;
import com.bridetro.talkingsmeshariki.coins.CompletionStatusStore;
import com.bridetro.talkingsmeshariki.utils.FileUtils;
import com.bridetro.talkingsmeshariki.view.YouTubeUploadDialog;
import com.bridetro.youtube.UploadListener;
import com.bridetro.youtube.UploadStatus;
import com.facebook.android.Facebook;
import com.google.api.client.http.HttpTransport;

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
        activity.showDialog(10);
        ShadowLooper.idleMainLooper();
        choices = ShadowDialog.getLatestDialog();
    }

    @After
    public void tearDown() {
        HttpTransport.setLowLevelHttpTransport(null);
        Facebook.signInForTests(null);
        scene.stop();
    }

    private void choose(int option) {
        choices.findViewById(option).performClick();
    }

    private YouTubeUploadDialog uploadDialog() throws Exception {
        scene.waitFor(10000, () -> ShadowDialog.getLatestDialog() instanceof YouTubeUploadDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return (YouTubeUploadDialog) ShadowDialog.getLatestDialog();
    }

    /** Notes each upload the form hears of; the form goes on as before. */
    private void watchUploads(final YouTubeUploadDialog form, final List<Bundle> uploads) {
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

    @Test
    public void youTubeUploadReachesTheWatchUrlAndPaysThePendingOfferOnce() throws Exception {
        GoogleServices google = new GoogleServices().install();
        new CompletionStatusStore(activity).markPending("youtube");
        int coins = new CoinsStore(activity).getCoins();
        int points = activity.coinsManager.getRefillMethod("youtube").getPoints();
        List<Bundle> uploads = new CopyOnWriteArrayList<Bundle>();

        choose(R.id.choice_third);
        YouTubeUploadDialog form = uploadDialog();
        watchUploads(form, uploads);
        form.emailField.setText("user@example.com");
        form.passwordField.setText("secret");
        form.titleField.setText("My title");
        form.submitButton.performClick();
        assertEquals(activity.getString(R.string.msg_fill_fields), ShadowToast.getTextOfLatestToast());
        assertTrue(google.urls.isEmpty());

        form.descriptionField.setText("My description");
        form.submitButton.performClick();
        scene.waitFor(10000, () -> Integer.valueOf(11).equals(shadowOf(activity).getLastShownDialogId()));
        assertFalse(form.isShowing());
        assertEquals(2, google.urls.size());
        assertTrue(google.urls.get(0), google.urls.get(0).endsWith("/ClientLogin"));
        assertTrue(google.bodies.get(0).contains("Email=user%40example.com"));
        assertTrue(google.bodies.get(1).contains("<media:title>My title</media:title>"));
        assertTrue(google.bodies.get(1).contains(new String(VIDEO)));
        assertEquals(coins + points, new CoinsStore(activity).getCoins());
        assertTrue(new CompletionStatusStore(activity).isCompleted("youtube"));

        Dialog watch = ShadowDialog.getLatestDialog();
        assertTrue(watch.isShowing());
        ((AlertDialog) watch).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(GoogleServices.WATCH_URL, open.getDataString());

        // a second upload: the credentials were kept, and nothing more is paid
        choose(R.id.choice_third);
        YouTubeUploadDialog again = uploadDialog();
        watchUploads(again, uploads);
        assertEquals("user@example.com", again.emailField.getText().toString());
        assertEquals("secret", again.passwordField.getText().toString());
        again.titleField.setText("Again");
        again.descriptionField.setText("Again");
        again.submitButton.performClick();
        scene.waitFor(10000, () -> uploads.size() == 2 && !again.isShowing());
        assertEquals(4, google.urls.size());
        assertEquals(coins + points, new CoinsStore(activity).getCoins());
    }

    @Test
    public void facebookUploadSendsTheVideoWhenSignedInAndToastsWhenRefused() throws Exception {
        GraphServer graph = new GraphServer("{\"id\":\"10\"}");
        try {
            Facebook.signInForTests("token");
            choose(R.id.choice_fourth);
            scene.waitFor(10000, () -> !graph.requests.isEmpty());
            assertEquals("POST http://graph.facebook.com/me/videos", graph.requests.get(0));
            byte[] body = graph.bodies.get(0);
            assertTrue(GraphServer.contains(body, VIDEO));
            assertTrue(GraphServer.contains(body, "token".getBytes()));
            File gallery = new File(FileUtils.galleryPath(activity, new File(activity.videoPath).getName()));
            assertTrue(GraphServer.contains(body, gallery.getAbsolutePath().getBytes()));

            Facebook.signInForTests(null);
            choose(R.id.choice_fourth);
            scene.waitFor(10000, () -> activity.getString(R.string.facebook_login_error).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(1, graph.requests.size());
        } finally {
            graph.stop();
        }
    }
}
