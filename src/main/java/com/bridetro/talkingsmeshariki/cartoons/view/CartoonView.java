/*
 * A list row that shows one of several mutually exclusive download state views. It listens for
 * download broadcasts about the cartoon whose id is stored in its tag. Callers set the tag first
 * and then bind the receiver. Detaching from the window unregisters the receiver, so a recycled or
 * removed row stops getting updates. Every showState call hides all state views first and then
 * reveals the one for the new state.
 */
package com.bridetro.talkingsmeshariki.cartoons.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.bridetro.talkingsmeshariki.R;

public class CartoonView extends LinearLayout {
    private CartoonDownloadReceiver downloadReceiver;

    public CartoonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CartoonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CartoonView(Context context) {
        super(context);
    }

    /**
     * Does nothing when no tag is set. The category is built from the id, so a tag of "42" gives
     * "downloads.cartoons.42".
     */
    public void bindDownloadReceiver() {
        String cartoonId = (String) getTag();
        if (cartoonId != null) {
            downloadReceiver = new CartoonDownloadReceiver(this, String.format("downloads.cartoons.%s", cartoonId));
            downloadReceiver.register(CartoonView.this.getContext());
        }
    }

    /**
     * Clearing the field afterwards makes a second call a no-op instead of a second unregister.
     */
    public void unbindDownloadReceiver() {
        if (downloadReceiver != null) {
            downloadReceiver.unregister(getContext());
        }
        downloadReceiver = null;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregisters before the superclass detaches, while getContext still belongs to the
        // attached row.
        unbindDownloadReceiver();
        super.onDetachedFromWindow();
    }

    private void hideAllStateViews() {
        findViewById(R.id.cartoonPlay).setVisibility(View.GONE);
        findViewById(R.id.cartoonDownload).setVisibility(View.GONE);
        findViewById(R.id.cartoonDownloaded).setVisibility(View.GONE);
        findViewById(R.id.cartoonDownloadProgress).setVisibility(View.GONE);
    }

    /**
     * DOWNLOADING resets progress to 0 so a stale value is not shown. PUCHASE reveals the same
     * downloaded marker as DOWNLOADED. showState never makes cartoonPlay visible; it only hides
     * it.
     */
    public void showState(DownloadState state) {
        hideAllStateViews();
        if (state == DownloadState.DOWNLOAD) {
            findViewById(R.id.cartoonDownload).setVisibility(View.VISIBLE);
        } else if (state == DownloadState.DOWNLOADING) {
            ProgressBar progressBar = (ProgressBar) findViewById(R.id.cartoonDownloadProgress);
            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);
        } else if (state == DownloadState.DOWNLOADED) {
            findViewById(R.id.cartoonDownloaded).setVisibility(View.VISIBLE);
        } else if (state == DownloadState.PUCHASE) {
            findViewById(R.id.cartoonDownloaded).setVisibility(View.VISIBLE);
        }
    }

    /**
     * These checks read the current visibility, so they reflect the last showState call unless
     * other code changed the views since.
     */
    public boolean isPlayVisible() {
        return findViewById(R.id.cartoonPlay).getVisibility() == View.VISIBLE;
    }

    public boolean isDownloadedVisible() {
        return findViewById(R.id.cartoonDownloaded).getVisibility() == View.VISIBLE;
    }

    public boolean isDownloadButtonVisible() {
        return findViewById(R.id.cartoonDownload).getVisibility() == View.VISIBLE;
    }
}
