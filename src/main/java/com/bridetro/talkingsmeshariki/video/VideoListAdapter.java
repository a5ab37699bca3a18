/*
 * Binds a list of VideoItem entries to rows showing title, description, author, view count, rating
 * percentage, duration and a cropped thumbnail; the row at selectedPosition shows a fullscreen
 * layout with title and favorite buttons instead. Thumbnails come in two stages: an item without a
 * local image is first requested from the ImageCache resolver, and onImageReady later queues its
 * decode, while an item with one goes straight to ThumbnailLoader. Decode results arrive in
 * onImageDecoded, which schedules one delayed notifyDataSetChanged, and the next getView reads the
 * bitmap from the loader's cache. release ends the loader thread.
 */
package com.bridetro.talkingsmeshariki.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.utils.Logger;
import com.bridetro.youtube.feed.ImageCache;
import com.bridetro.youtube.feed.ImageListener;
import com.bridetro.youtube.feed.VideoItem;

import java.util.List;

public class VideoListAdapter extends BaseAdapter implements ThumbnailListener, ImageListener {

    private static final String TAG = VideoListAdapter.class.getSimpleName();

    private List<VideoItem> items;
    /**
     * -1 means no row is selected; setItems resets to it because an old position would point at a
     * different item in the new list.
     */
    private int selectedPosition = -1;
    private Context context;
    private LayoutInflater inflater;
    private ImageCache resolver;
    private ThumbnailLoader thumbnailLoader;
    private String viewsFormat;
    private Handler handler;
    /**
     * A single shared instance, so removeCallbacks can cancel a pending refresh before a new one
     * is posted.
     */
    private final Runnable refreshRunnable = new AdapterNotifier(this);
    private View.OnClickListener clickListener;

    public VideoListAdapter(List<VideoItem> items, Context context, ImageCache resolver, View.OnClickListener clickListener) {
        this.items = items;
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.resolver = resolver;
        this.thumbnailLoader = new ThumbnailLoader(this);
        // Bound to the looper of the constructing thread, so refreshes run there even though
        // decode callbacks arrive on the loader thread.
        this.handler = new Handler();
        this.clickListener = clickListener;

        // Format string that receives the view count as its only argument in getView.
        viewsFormat = context.getString(R.string.duration_format);
    }


    public void setItems(List<VideoItem> items) {
        this.items = items;
        selectedPosition = -1;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids change when setItems replaces the list.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        Logger.verboseFormatted(TAG, "getView: mSelectedItemPosition=%d, view=%s, position=%d", selectedPosition, view, position);
        // At most one row is in the fullscreen state at a time.
        boolean selected = selectedPosition != -1 && selectedPosition == position;

        ViewGroup res;
        // Both layouts live in one row view, so a recycled view may come from either state and
        // every visibility below is set again.
        if (view == null) {
            res = (ViewGroup) inflater.inflate(R.layout.video_item, null);
        } else {
            res = (ViewGroup) view;
        }

        View selectorFull = res.findViewById(R.id.selector);
        View fullscreenThumb = res.findViewById(R.id.selector_fullscreen);

        if (selected) {
            VideoItem item = items.get(selectedPosition);
            selectorFull.setVisibility(View.GONE);
            fullscreenThumb.setVisibility(View.VISIBLE);

            // This branch returns early, so description, author, rating and duration are not bound
            // for the selected row.
            bindSelectedItem(res);
            return bindThumbnail(res, item, R.id.thumbnail_fullscreen, R.id.progress_fullscreen);
        }

        selectorFull.setVisibility(View.VISIBLE);
        fullscreenThumb.setVisibility(View.GONE);

        VideoItem item = items.get(position);
        TextView title = (TextView) res.findViewById(R.id.title);
        TextView desc = (TextView) res.findViewById(R.id.description_item);
        TextView author = (TextView) res.findViewById(R.id.author_item);
        TextView views = (TextView) res.findViewById(R.id.views_item);

        title.setText(item.getTitle());
        desc.setText(item.getDescription());
        author.setText(item.getAuthor());
        // A count of -1 leaves the text empty instead of formatting -1.
        if (item.getViewCount() == -1) {
            views.setText("");
        } else {
            views.setText(String.format(viewsFormat, item.getViewCount()));
        }

        // Likes of -1 hide both rating views; otherwise exactly one of them shows a percentage.
        if (item.getLikes() == -1) {
            hideDownloadViews(res);
        } else {
            showDownloadPercent(res, item);
        }

        showDuration(res, item);

        return bindThumbnail(res, item, R.id.thumbnail, R.id.progress);
    }

    private void showDuration(ViewGroup res, VideoItem item) {

        TextView duration = (TextView) res.findViewById(R.id.duration_item);
        int durationSec = item.getDuration();
        // Example: 125 seconds gives 2 and 5, shown as 2:05; minutes are not folded into hours, so
        // 3700 seconds shows 61:40.
        int minutes = durationSec / 60;
        int seconds = durationSec % 60;

        String secondsStr;
        if (seconds < 10) {
            secondsStr = "0" + seconds;
        } else {
            secondsStr = Integer.toString(seconds);
        }

        duration.setText(minutes + ":" + secondsStr);
    }

    private void hideDownloadViews(ViewGroup res) {

        res.findViewById(R.id.downloads_rt).setVisibility(View.GONE);
        res.findViewById(R.id.downloads).setVisibility(View.GONE);
    }

    private void showDownloadPercent(ViewGroup res, VideoItem item) {

        View downloadsTextRt = res.findViewById(R.id.downloads_rt);
        View downloadsText = res.findViewById(R.id.downloads);

        // Float division keeps fractions: 30 likes and 10 dislikes give 75% and 25%. With zero of
        // both, each share is NaN, the comparison below fails and the dislike view shows 0%.
        float totalVotes = item.getLikes() + item.getDislikes();
        float dislikes = item.getDislikes();
        float likes = item.getLikes();

        float percentD = dislikes / totalVotes;
        float percentL = likes / totalVotes;

        float dislikesPercent = percentD * 100f;
        float likesPercent = percentL * 100f;


        // Ties go to the likes view; only the rounded larger share is shown, in downloads_text for
        // likes or downloads_text_rt for dislikes.
        if (likesPercent >= dislikesPercent) {

            downloadsTextRt.setVisibility(View.GONE);
            downloadsText.setVisibility(View.VISIBLE);

            TextView view = (TextView) downloadsText.findViewById(R.id.downloads_text);
            String percentStr = Math.round(likesPercent) + "%";
            view.setText(percentStr);

        } else {
            downloadsText.setVisibility(View.GONE);
            downloadsTextRt.setVisibility(View.VISIBLE);

            TextView view = (TextView) downloadsTextRt.findViewById(R.id.downloads_text_rt);
            String percentStr = Math.round(dislikesPercent) + "%";
            view.setText(percentStr);
        }
    }

    private ViewGroup bindSelectedItem(ViewGroup res) {

        TextView title = (TextView) res.findViewById(R.id.title_fullscreen);
        VideoItem item = items.get(selectedPosition);

        ImageButton addFavoriteButton = (ImageButton) res.findViewById(R.id.video_gallery_add_favorite_btn);
        ImageButton removeFavoriteButton = (ImageButton) res.findViewById(R.id.video_gallery_remove_favorite_btn);

        // The item is stored as each button's tag so the shared click listener can tell which
        // video was clicked.
        addFavoriteButton.setTag(item);
        removeFavoriteButton.setTag(item);

        addFavoriteButton.setOnClickListener(clickListener);
        removeFavoriteButton.setOnClickListener(clickListener);

        title.setText(item.getTitle());
        return res;
    }

    /**
     * A null bitmap covers never-loaded, failed and collected thumbnails alike: each shows the
     * progress bar and queues another load, whose onImageDecoded later rebinds the row.
     */
    private void loadThumbnail(ProgressBar progress, ImageView thumbnail, VideoItem item) {
        Bitmap bitmap = thumbnailLoader.getBitmap(item);
        if (bitmap == null) {
            progress.setVisibility(View.VISIBLE);
            thumbnail.setVisibility(View.GONE);
            thumbnailLoader.load(item);
        } else {
            progress.setVisibility(View.GONE);
            thumbnail.setVisibility(View.VISIBLE);
            thumbnail.setImageBitmap(bitmap);
        }
    }

    /**
     * A local path means the file can be decoded now. Otherwise the resolver is asked, with this
     * adapter as listener, and a null result leaves the progress bar up until onImageReady queues
     * the decode.
     */
    private ViewGroup bindThumbnail(ViewGroup res, VideoItem item, int thumbId, int progressId) {

        ProgressBar progress = (ProgressBar) res.findViewById(progressId);
        ImageView thumbnail = (ImageView) res.findViewById(thumbId);

        //Load image from storage
        if (item.getLocalImagePath() != null) {
            loadThumbnail(progress, thumbnail, item);
        } else {
            //Ask for image to be added to item
            if (resolver.loadImage(item, this) == null) {
                //Still not downloaded, update UI and wait for image ready event
                progress.setVisibility(View.VISIBLE);
                thumbnail.setVisibility(View.GONE);
            } else {
                loadThumbnail(progress, thumbnail, item);
            }
        }
        return res;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    /**
     * Items not in the current list are ignored; others are queued for decoding, which ends in
     * onImageDecoded.
     */
    @Override
    public void onImageReady(VideoItem item) {

        //Generate image
        if (!items.contains(item)) {
            Logger.verboseFormatted(TAG, "onResult: not my item %s", item.toString());
        } else {
            thumbnailLoader.load(item);
        }
    }

    @Override
    public void onImageError(VideoItem item) {
        Logger.verboseFormatted(TAG, "onError: error downloading %s", item);
    }

    @Override
    public void onImageDecoded(VideoItem item, Bitmap bmp) {
        Logger.verbose(TAG, "onImageDecoded:");
        if (!items.contains(item)) {
            Logger.verbose(TAG, "onResult: not my item ");
        } else {
            // Runs on the loader thread; cancelling the pending refresh first collapses a burst of
            // decodes into one notifyDataSetChanged, 200 ms after the last.
            handler.removeCallbacks(refreshRunnable);
            handler.postDelayed(refreshRunnable, 200);
        }
    }

    @Override
    public void onImageDecodeError(VideoItem item) {
        Logger.verboseFormatted(TAG, "onImageDecodeError: error decoding item %s", item.toString());
    }

    /**
     * Queues the stop message that ends the loader thread; the adapter never stops it otherwise.
     */
    public void release() {
        thumbnailLoader.stop();
    }
}
