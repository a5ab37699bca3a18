/*
 * Shows the download progress of one product inside a product card and lets the user cancel it.
 * onCreate reads the product id, the link array and the card position from the arguments, and
 * onCreateView reveals the downloading row and the "n / total" header. Each onResume creates a
 * DownloadReceiver bound to this fragment, registers it and only then asks DownloadService to
 * start, so the receiver exists before any status can arrive. onPause and the cancel button
 * unregister it. The receiver calls back into updateProgress, showWaitingState and
 * notifyCancelRequested, and notifyCancelRequested passes DOWNLOAD_CANCEL to the listener.
 */
package com.bridetro.talkingsmeshariki.animations;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.download.DownloadService;
import com.bridetro.talkingsmeshariki.utils.Logger;

/**
 * Progress card for one product. The download is started on every resume, and its receiver is dropped
 * on every pause.
 */
public class DownloadFragment extends Fragment implements View.OnClickListener {

    /**
     * Package-visible so that DownloadReceiver logs under the same tag.
     */
    static final String TAG = DownloadFragment.class.getSimpleName();
    String productId;
    private int currentIndex;
    private int itemCount;
    private String[] downloadLinks;
    private DownloadReceiver downloadReceiver;
    /**
     * Null when the system re-created the fragment through the no-argument constructor, and
     * notifyCancelRequested checks for that.
     */
    private final ProductActionListener listener;

    /**
     * The system re-creates the fragment this way, without a listener.
     */
    public DownloadFragment() {
        this(null);
    }

    public DownloadFragment(ProductActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments bundle must be set before onCreate, and the links array must be present
        // because its length is logged below.
        this.productId = getArguments().getString("skinId");

        this.downloadLinks = getArguments().getStringArray("product_download_links");

        // Zero-based index, shown as currentIndex + 1 in the header: index 2 of 5 items reads "3 /
        // 5".
        this.currentIndex = getArguments().getInt("extra_current_item");
        this.itemCount = getArguments().getInt("extra_item_count");

        Logger.verboseFormatted(TAG, "onCreate: links count %d", downloadLinks.length);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View card = inflater.inflate(R.layout.product_card, null);

        View downloadRow = card.findViewById(R.id.downloading_row);

        downloadRow.setVisibility(View.VISIBLE);

        View cancelButton = card.findViewById(R.id.cancel_button);

        cancelButton.setOnClickListener(this);

        TextView positionText = (TextView) card.findViewById(R.id.position_text);
        positionText.setText("" + (currentIndex + 1) + " / " + itemCount);

        return card;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.cancel_button) {

            // The receiver is dropped before the stop request, so this card stops reacting to
            // status updates and the cancel is reported by the direct call below.
            unregisterDownloadReceiver();

            DownloadService.stopDownload(productId, getActivity());

            notifyCancelRequested();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the registration in onResume, so each resume registers one new receiver and
        // receivers do not pile up.
        unregisterDownloadReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new receiver is needed on each resume because onPause cleared the field.
        downloadReceiver = new DownloadReceiver(this, productId);

        downloadReceiver.register(getActivity());

        // Runs on every resume, including a return from the background, because this fragment
        // keeps no record of whether a download is already running.
        DownloadService.startDownload(productId, downloadLinks, getActivity());

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    final void showWaitingState() {
        Logger.verbose(TAG, "showWaiting");
        TextView titleText = (TextView) this.getView().findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(getString(R.string.download_waiting));
        }
    }

    /**
     * label is a string resource id, not text. progress is a percentage because the bar maximum is
     * fixed at 100, so a progress of 45 fills 45 of 100.
     */
    final void updateProgress(int label, int progress) {
        Logger.verboseFormatted(TAG, "updateProgress: %d", progress);

        // Null once the view has been destroyed, and the update is then dropped.
        View downloadRow = this.getView();
        if (downloadRow != null) {
            ProgressBar progressBar = (ProgressBar) downloadRow.findViewById(R.id.download_progress);
            TextView titleText = (TextView) downloadRow.findViewById(R.id.title_text);


            if (progressBar != null) {
                progressBar.setMax(100);
                progressBar.setProgress(progress);
            }

            if (titleText != null) {
                titleText.setText(label);
            }
        }

    }

    /**
     * Can be called more than once: the null check skips unregistering when no receiver is held,
     * and the field is cleared either way.
     */
    public void unregisterDownloadReceiver() {
        if (this.downloadReceiver != null) {
            this.downloadReceiver.unregister(this.getActivity());
        }

        downloadReceiver = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);


    }

    /**
     * Used both for a user cancel and for the receiver's error, cancel and finish events. A null
     * listener means nothing is reported.
     */
    final void notifyCancelRequested() {
        if (listener != null) {
            listener.onProductAction(ProductAction.DOWNLOAD_CANCEL);
        }
    }

}
