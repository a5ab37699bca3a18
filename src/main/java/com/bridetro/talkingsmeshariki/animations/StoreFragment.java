/*
 * Hosts the store screen: a back control, two tab buttons, a coin refill button and a coin count,
 * with the selected tab's fragment placed in list_container. The grid tab shows a
 * UtensilListFragment built with the catalog from setProductRepository, and the list tab shows a
 * ProductListFragment. Both are created in onCreateView and swapped with replace. The coin balance
 * and the catalog are injected by setters, which must run before onResume and onCreateView read
 * them. The tab fragments go through this fragment's own manager, so onDestroyView removes them
 * itself.
 */
package com.bridetro.talkingsmeshariki.animations;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bridetro.talkingsmeshariki.CoinRefillActivity;
import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.coins.CoinsStore;
import com.bridetro.talkingsmeshariki.inapp.ProductCatalog;
import com.bridetro.talkingsmeshariki.statistics.AnalyticsTracker;

public class StoreFragment extends Fragment implements View.OnClickListener {

    /**
     * Null until setCoinBalance is called, and onResume then leaves the coin text unchanged.
     */
    private CoinsStore coinBalance;
    private TextView coinsText;
    private UtensilListFragment productGridFragment;
    private ProductListFragment productListFragment;
    private ProductCatalog productRepository;

    public StoreFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onStart() {
        super.onStart();

        AnalyticsTracker.getInstance(getActivity().getApplicationContext()).trackView("Store");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_store, null);

        View backContainer = rootView.findViewById(R.id.back_container);
        backContainer.setOnClickListener(this);

        Button gridTab = (Button) rootView.findViewById(R.id.gridTab);
        gridTab.setOnClickListener(this);
        // The grid tab starts active and the list tab inactive, matching the first fragment shown
        // below.
        styleTabButton(gridTab, true);

        Button listTab = (Button) rootView.findViewById(R.id.listTab);
        listTab.setOnClickListener(this);

        Button storeButton = (Button) rootView.findViewById(R.id.store_button);
        storeButton.setOnClickListener(this);

        styleTabButton(listTab, false);

        coinsText = (TextView) rootView.findViewById(R.id.coins_button);

        productListFragment = new ProductListFragment();
        productGridFragment = new UtensilListFragment(productRepository);

        // The first tab gets a copy of this fragment's arguments before they are cleared, so any
        // later onCreateView hands it an empty bundle.
        switchTabFragment(productGridFragment, this.getArguments());

        this.getArguments().clear();


        return rootView;
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == R.id.back_container) {
            // Popping the back stack leaves the store, and onDestroyView then removes the tab
            // fragments.
            this.getFragmentManager().popBackStack();
        } else if (id == R.id.gridTab) {
            showProductGrid();

        } else if (id == R.id.listTab) {
            showUtensilList();

        } else if (id == R.id.store_button) {
            Intent intent = new Intent(getActivity(), CoinRefillActivity.class);
            getActivity().startActivity(intent);

        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshed on every resume, so a balance changed while the store was in the background
        // shows when the user returns.
        if(coinBalance != null)
         coinsText.setText(Integer.toString(coinBalance.getCoins()));

    }

    private final void showProductGrid() {
        styleTabButton((Button) getView().findViewById(R.id.gridTab), true);
        styleTabButton((Button) getView().findViewById(R.id.listTab), false);

        // Tab switches pass an empty bundle, so only the first tab shown ever receives the store's
        // arguments.
        switchTabFragment(productGridFragment, new Bundle());
    }

    private final void showUtensilList() {
        styleTabButton((Button) getView().findViewById(R.id.listTab), true);
        styleTabButton((Button) getView().findViewById(R.id.gridTab), false);

        switchTabFragment(productListFragment, new Bundle());
    }

    /**
     * The active tab is drawn at 17sp with a shadow and disabled, so clicking the current tab does
     * nothing. An inactive tab is drawn at 13sp without a shadow and is enabled.
     */
    private void styleTabButton(Button button, boolean activated) {
        if (activated) {
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            button.setTextColor(Color.WHITE);
            button.setShadowLayer(2, 3, 3, getResources().getColor(R.color.blue_button_border));
        } else {
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            button.setTextColor(Color.WHITE);
            button.setShadowLayer(0, 0, 0, getResources().getColor(R.color.blue_button_border));
        }

        button.setEnabled(!activated);
    }

    private void switchTabFragment(Fragment fragment, Bundle arguments) {
        // The bundle is copied, so later changes to the caller's bundle, such as the clear in
        // onCreateView, do not reach the fragment.
        fragment.setArguments(new Bundle(arguments));

        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        // replace removes whatever is in list_container, so only one tab fragment is attached at a
        // time. commit applies the change asynchronously.
        transaction.replace(R.id.list_container, fragment).commit();

    }

    public void setCoinBalance(CoinsStore coins) {
        this.coinBalance = coins;
    }

    public void setProductRepository(ProductCatalog productRepository) {
        this.productRepository = productRepository;
    }


    @Override
    public void onDestroyView() {
        // The tabs were added through getFragmentManager, not a child manager, so they must be
        // removed explicitly when this fragment is removed. When the activity goes away they go
        // with it (and are kept in its saved state), so nothing is committed then.
        if (isRemoving())
            getFragmentManager().beginTransaction()
                    .remove(productListFragment)
                    .remove(productGridFragment).commit();

        // Cleared so that the next onCreateView builds new tab fragments.
        productListFragment = null;
        productGridFragment = null;

        super.onDestroyView();
    }
}
