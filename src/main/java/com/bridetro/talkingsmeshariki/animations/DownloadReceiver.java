/*
 * Turns download status broadcasts for one product id into calls on a DownloadFragment.
 * Downloading and unpacking progress both go to updateProgress, each with its own label string.
 * Waiting shows the waiting title. Error, cancel and finish all end in notifyCancelRequested, so
 * the listener receives DOWNLOAD_CANCEL for each of them.
 */
package com.bridetro.talkingsmeshariki.animations;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.download.DownloadStatusBroadcastReceiver;
import com.bridetro.talkingsmeshariki.utils.Logger;

class DownloadReceiver extends DownloadStatusBroadcastReceiver {
    final DownloadFragment fragment;

    public DownloadReceiver(DownloadFragment downloadFragment, String productId) {
        super(productId);

        fragment = downloadFragment;
    }

    @Override
    protected void onDownloading(int percent) {
        fragment.updateProgress(R.string.download_progress, percent);
    }

    @Override
    protected void onUnpacking(int percent) {
        fragment.updateProgress(R.string.download_unpacking, percent);
    }

    @Override
    protected void onWaiting() {
        Logger.verboseFormatted(DownloadFragment.TAG, "onWait: productId=%s", fragment.productId);


        fragment.showWaitingState();
    }

    @Override
    protected void onError() {
        Logger.verboseFormatted(DownloadFragment.TAG, "onError: productId=%s", fragment.productId);
        fragment.notifyCancelRequested();
    }

    @Override
    protected void onCancel() {
        Logger.verboseFormatted(DownloadFragment.TAG, "onCancel: productId=%s", fragment.productId);
        fragment.notifyCancelRequested();
    }

    @Override
    protected void onFinish() {
        Logger.verboseFormatted(DownloadFragment.TAG, "onFinish: productId=%s", fragment.productId);

        // A finished download is reported as DOWNLOAD_CANCEL as well; the listener gets no
        // separate success action.
        fragment.notifyCancelRequested();
    }
}
