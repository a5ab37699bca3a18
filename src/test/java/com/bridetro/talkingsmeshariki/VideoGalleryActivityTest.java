/*
 * Covers the video gallery activity and its feed cache against a local content server that records
 * its requests. The row helper builds a list row through the adapter, and the tab helper finds a
 * tab button by its tag. requested scans the recorded requests for a cartoons feed query. watch
 * clicks a row, answers the viewer it starts with RESULT_OK and returns the row rebuilt, now
 * showing its buttons. The last three tests use ImageCache and DeleteFilesTask directly on the
 * app's external cache, without an activity.
 */
package com.bridetro.talkingsmeshariki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridetro.stubs.server.ContentServer;
import com.bridetro.talkingsmeshariki.push.PushServiceTest;
import com.bridetro.youtube.feed.DeleteFilesTask;
import com.bridetro.youtube.feed.FeedType;
import com.bridetro.youtube.feed.ImageCache;
import com.bridetro.youtube.feed.ImageListener;
import com.bridetro.youtube.feed.VideoItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoGalleryActivityTest {

    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        AppStart.forgetSingletons();
        server = ContentServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Passing no convertView builds a fresh row each time, so the row reflects the adapter's state
     * at the moment of the call.
     */
    private static View row(VideoGalleryActivity activity, int position) {
        return activity.adapter.getView(position, null, activity.listView);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static View tab(VideoGalleryActivity activity, String label) {
        return ((ViewGroup) activity.findViewById(R.id.video_gallery_buttons_layout)).findViewWithTag(label);
    }

    /**
     * A substring match that needs the query right after the question mark. For example,
     * requested("orderby=rating") matches "/feeds/api/videos/-/cartoons?orderby=rating&x=1" but
     * not "/feeds/api/videos/-/cartoons?x=1&orderby=rating".
     */
    private boolean requested(String query) {
        for (String request : server.getRequests()) {
            if (request.contains("/feeds/api/videos/-/cartoons?" + query)) {
                return true;
            }
        }
        return false;
    }

    /** Opens the video of a row and comes back, which selects the row and shows its buttons. */
    private static View watch(VideoGalleryActivity activity, int position, String url) {
        // The returned result, not the click alone, is what leaves the row selected with its
        // buttons visible.
        activity.listView.performItemClick(row(activity, position), position, position);
        Intent watch = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(url, watch.getDataString());
        shadowOf(activity).receiveResult(watch, Activity.RESULT_OK, null);
        View selected = row(activity, position);
        assertEquals(View.VISIBLE, selected.findViewById(R.id.selector_fullscreen).getVisibility());
        return selected;
    }

    @Test
    public void theGalleryPushOpensTopWithTheServedVideosAndNewAsksForThePublishedOrder() throws Exception {
        // The gallery push is fetched and tapped, and the activity is built from the intent the
        // tap produces.
        PushServiceTest.fetchPushes();
        Intent opened = PushServiceTest.tap("gallery");
        assertEquals(VideoGalleryActivity.class.getName(), opened.getComponent().getClassName());
        ActivityController<VideoGalleryActivity> controller = Robolectric.buildActivity(VideoGalleryActivity.class, opened).setup();
        final VideoGalleryActivity activity = controller.get();
        AppStart.waitFor(10000, () -> activity.adapter != null);
        // The TOP tab is marked as the chosen one by a black text shadow.
        assertEquals(Color.BLACK, ((Button) tab(activity, "TOP")).getShadowColor());
        assertTrue(requested("orderby=rating"));
        // The server's feed holds two videos.
        assertEquals(2, activity.listView.getAdapter().getCount());

        View first = row(activity, 0);
        assertEquals("First video", text(first, R.id.title));
        assertEquals("First author", text(first, R.id.author_item));
        assertEquals("1234 views", text(first, R.id.views_item));
        assertEquals("2:05", text(first, R.id.duration_item));
        assertEquals("75%", text(first, R.id.downloads_text));
        View second = row(activity, 1);
        assertEquals(View.VISIBLE, second.findViewById(R.id.downloads_rt).getVisibility());
        assertEquals("80%", text(second, R.id.downloads_text_rt));

        // Thumbnails load asynchronously, and the image view is visible only once the image has
        // arrived.
        AppStart.waitFor(10000, () -> row(activity, 0).findViewById(R.id.thumbnail).getVisibility() == View.VISIBLE);
        assertNotNull(((ImageView) row(activity, 0).findViewById(R.id.thumbnail)).getDrawable());

        // Switching to NEW must request the published order. The wait also needs the progress
        // layout gone, so the count below is of the new feed.
        tab(activity, "NEW").performClick();
        AppStart.waitFor(10000, () -> requested("orderby=published")
                && activity.findViewById(R.id.video_gallery_progress_layout).getVisibility() == View.GONE);
        assertEquals(2, activity.listView.getAdapter().getCount());
        controller.pause().stop().destroy();
    }

    @Test
    public void aFavoriteIsListedAfterARestartUntilRemoved() throws Exception {
        ActivityController<VideoGalleryActivity> controller = Robolectric.buildActivity(VideoGalleryActivity.class).setup();
        final VideoGalleryActivity activity = controller.get();
        AppStart.waitFor(10000, () -> activity.adapter != null);
        watch(activity, 0, "http://www.youtube.com/watch?v=video_one")
                .findViewById(R.id.video_gallery_add_favorite_btn).performClick();
        // Favorites are persisted to this file under the external cache, which is why they outlive
        // the activity.
        final File favorites = new File(activity.getExternalCacheDir(), "youtube/favorites");
        AppStart.waitFor(10000, favorites::isFile);
        controller.pause().stop().destroy();

        controller = Robolectric.buildActivity(VideoGalleryActivity.class).setup();
        final VideoGalleryActivity restarted = controller.get();
        // The FAVORITES tab is clicked again on every poll until the rebuilt activity's adapter
        // holds the single saved item.
        AppStart.waitFor(10000, () -> {
            tab(restarted, "FAVORITES").performClick();
            return restarted.adapter != null && restarted.adapter.getCount() == 1;
        });
        assertEquals("video_one", ((VideoItem) restarted.adapter.getItem(0)).getId());

        watch(restarted, 0, "http://www.youtube.com/watch?v=video_one")
                .findViewById(R.id.video_gallery_remove_favorite_btn).performClick();
        // Removal empties the adapter at once, while the file is deleted asynchronously and has to
        // be awaited.
        assertEquals(0, restarted.adapter.getCount());
        AppStart.waitFor(10000, () -> !favorites.exists());
        controller.pause().stop().destroy();
    }

    @Test
    public void askingWhetherAVideoIsAFavoriteKeepsIt() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "youtube");
        dir.mkdirs();
        // Seeds a favorites file with one entry in the JSON form the cache reads.
        Files.write(new File(dir, "favorites").toPath(), ("[{\"id\":\"video_one\",\"author\":\"a\",\"title\":\"t\","
                + "\"description\":\"d\",\"duration\":1,\"videoUrl\":\"v\",\"imageUrl\":\"i\"}]").getBytes());
        final ImageCache cache = new ImageCache(dir);
        // loadFeed is polled until it returns the entry.
        AppStart.waitFor(10000, () -> cache.loadFeed(FeedType.FAVORITES, null, null).size() == 1);
        VideoItem video = cache.loadFeed(FeedType.FAVORITES, null, null).get(0);
        // isFavorite is asked twice, and the feed must still hold one entry, so asking leaves the
        // favorite in place.
        assertTrue(cache.isFavorite(video));
        assertTrue(cache.isFavorite(video));
        assertEquals(1, cache.loadFeed(FeedType.FAVORITES, null, null).size());
    }

    @Test
    public void aThumbnailTheServerDoesNotHaveIsAnError() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "youtube");
        VideoItem video = new VideoItem();
        video.setId("missing");
        // The server does not serve this image, so only the error callback must fire and no local
        // path may be set.
        video.setImageUrl("http://i.ytimg.com/vi/missing/default.png");
        final List<String> heard = new ArrayList<String>();
        new ImageCache(dir).loadImage(video, new ImageListener() {
            public void onImageReady(VideoItem item) { heard.add("ready"); }
            public void onImageError(VideoItem item) { heard.add("error"); }
        });
        AppStart.waitFor(10000, () -> !heard.isEmpty());
        assertEquals("[error]", heard.toString());
        assertNull(video.getLocalImagePath());
    }

    @Test
    public void purgingACacheFolderAlreadyGoneEndsQuietly() throws Exception {
        // get() rethrows any failure of the task, so returning normally on a directory that does
        // not exist is the whole check.
        new DeleteFilesTask(new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "gone")).execute().get();
    }
}
