/*
 * Turns download status callbacks for one cartoon category into changes on its CartoonView.
 * Waiting shows the progress bar and downloading progress moves it. Error and cancel bring back
 * the download button, and finish shows the downloaded marker. Unpacking progress changes nothing
 * on screen.
 */
package com.bridetro.talkingsmeshariki.cartoons.view;

import android.widget.ProgressBar;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.download.DownloadStatusBroadcastReceiver;

class CartoonDownloadReceiver extends DownloadStatusBroadcastReceiver {
    final CartoonView cartoonView;

    public CartoonDownloadReceiver(CartoonView cartoonView, String cartoonCategory) {
        // The category string scopes which download broadcasts this receiver reacts to.
        // CartoonView builds it from the cartoon id.
        super(cartoonCategory);
        this.cartoonView = cartoonView;
    }

    @Override
    protected void onDownloading(int progress) {
        updateProgress(R.string.fragment_cartoon_list_download_header_message_downloading, progress);
    }

    @Override
    protected void onUnpacking(int progress) {
    }

    /**
     * Looks the progress bar up on every call, so it always writes into the view that currently
     * carries that id in the row.
     */
    private void updateProgress(int downloadingMessage, int progress) {
        ((ProgressBar)cartoonView.findViewById(R.id.cartoonDownloadProgress)).setProgress(progress);
    }

    @Override
    protected void onWaiting() {
        // Waiting is shown as DOWNLOADING. That resets the bar to 0 before the first progress
        // callback arrives.
        cartoonView.showState(DownloadState.DOWNLOADING);
    }

    @Override
    protected void onError() {
        cartoonView.showState(DownloadState.DOWNLOAD);
    }

    @Override
    protected void onCancel() {
        cartoonView.showState(DownloadState.DOWNLOAD);
    }

    @Override
    protected void onFinish() {
        cartoonView.showState(DownloadState.DOWNLOADED);
    }
}
