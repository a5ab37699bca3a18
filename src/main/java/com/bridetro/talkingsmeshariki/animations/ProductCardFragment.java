/*
 * Builds one card for a product. The header shows its "n / total" position and a title, then one
 * action row is made visible according to the purchase status from ProductCatalog and the
 * downloadable and downloading flags. Button clicks map to PURCHASE, DOWNLOAD, DOWNLOAD_CANCEL or
 * APPLY and go to the listener given to the constructor. All state arrives through constructor
 * arguments rather than the arguments bundle, so a card re-created by the system has no product.
 * onCreate then clears the back stack when no scene is running, and onCreateView returns no view.
 */
package com.bridetro.talkingsmeshariki.animations;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.TalkingSmesharikiActivity;
import com.bridetro.talkingsmeshariki.inapp.Category;
import com.bridetro.talkingsmeshariki.inapp.ProductCatalog;
import com.bridetro.talkingsmeshariki.inapp.ProductDescriptor;

public class ProductCardFragment extends Fragment implements View.OnClickListener {

    /**
     * Null only when the no-argument constructor was used.
     */
    private final ProductDescriptor product;
    private final ProductActionListener listener;
    private final boolean applied;
    private final int position;
    private final int total;
    private final boolean downloadable;
    private final boolean downloading;

    /**
     * The system re-creates the fragment this way; onCreate then drops the back stack.
     */
    public ProductCardFragment() {
        // All fields are final, so an instance built here keeps these defaults for its whole life.
        this(null, null, false, 0, 0, false, false);
    }

    public ProductCardFragment(ProductDescriptor product, ProductActionListener listener, boolean applied, int position, int total, boolean downloadable, boolean downloading) {
        this.product = product;
        this.listener = listener;
        this.applied = applied;
        this.position = position;
        this.total = total;
        this.downloadable = downloadable;
        this.downloading = downloading;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // without a running scene the whole back stack is dropped
        TalkingSmesharikiActivity activity = (TalkingSmesharikiActivity) getActivity();
        // popBackStackImmediate returns true while it pops an entry, so the empty loop runs until
        // the back stack is empty. The cast requires the host activity to be
        // TalkingSmesharikiActivity.
        if (!activity.isSceneStarted())
            while (getFragmentManager().popBackStackImmediate())
                ;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Re-created by the system without a product: onCreate dropped the screen it belonged to.
        if (product == null) return null;
        // Purchase status is read only while the view is built, so a card keeps its row until its
        // view is created again.
        ProductCatalog catalog = ProductCatalog.getInstance(getActivity().getApplicationContext());

        View card = inflater.inflate(R.layout.product_card, null);

        final boolean purchased = catalog.isPurchased(product);

        bindHeader(card);

        // Four outcomes: not purchased shows the purchase row; purchased but not downloadable
        // shows the download button; purchased, downloadable and downloading shows the apply
        // button; purchased, downloadable and not downloading shows the status row.
        if (purchased) {
            if (downloadable) {
                if (downloading) {
                    bindApplyButton(card);
                } else {
                    bindDownloadingRow(card);
                }
            } else {
                bindDownloadButton(card);
            }
        } else {
            bindPurchaseRow(card);
        }

        return card;
    }

    private void bindApplyButton(View card) {
        card.findViewById(R.id.apply_row).setVisibility(View.VISIBLE);
        Button applyButton = (Button) card.findViewById(R.id.apply_button);

        applyButton.setOnClickListener(this);

        // applied changes only the label; a click sends APPLY in both cases.
        applyButton.setText(applied ? getString(R.string.remove_product) : getString(R.string.apply_product));
    }

    private void bindDownloadButton(View card) {
        card.findViewById(R.id.download_row).setVisibility(View.VISIBLE);
        Button downloadButton = (Button) card.findViewById(R.id.download_button);
        downloadButton.setOnClickListener(this);
    }

    private void bindPurchaseRow(View card) {
        View purchaseRow = card.findViewById(R.id.purchase_row);
        purchaseRow.setVisibility(View.VISIBLE);
        TextView priceText = (TextView) purchaseRow.findViewById(R.id.price_text);
        // The price is shown as the bare integer from the descriptor, without formatting.
        priceText.setText(Integer.toString(product.getPrice()));
        Button purchaseButton = (Button) purchaseRow.findViewById(R.id.purchase_button);
        purchaseButton.setOnClickListener(this);
    }

    private void bindDownloadingRow(View card) {
        card.findViewById(R.id.status_row).setVisibility(View.VISIBLE);
    }

    private void bindHeader(View card) {
        TextView positionText = (TextView) card.findViewById(R.id.position_text);
        positionText.setText("" + (position + 1) + " / " + total);

        TextView titleText = (TextView) card.findViewById(R.id.title_text);
        // Products in the ANIMATIONS category all share one title string instead of their own
        // title resource.
        int titleId = product.getCategory() == Category.ANIMATIONS ?
                R.string.animations_over_the_skin :
                product.getTitleResId();
        titleText.setText(titleId);
    }

    @Override
    public void onClick(View view) {
        // Clicks need a non-null listener. Views with any other id are ignored.
        if (view.getId() == R.id.purchase_button) {
            listener.onProductAction(ProductAction.PURCHASE);
        } else if (view.getId() == R.id.download_button) {
            listener.onProductAction(ProductAction.DOWNLOAD);
        } else if (view.getId() == R.id.cancel_button) {
            listener.onProductAction(ProductAction.DOWNLOAD_CANCEL);
        } else if (view.getId() == R.id.apply_button) {
            listener.onProductAction(ProductAction.APPLY);
        }
    }


}
