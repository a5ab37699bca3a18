/*
 * Shows the utensil products in a grid, sorted by ProductOrderComparator. A tap pushes a
 * UtensilFragment for that product into the right_collection container and onto the back stack.
 * The grid adapter and the click handler index the same sorted list, so a tap at position n opens
 * the nth sorted product. When the fragment is created while the activity's scene is not started,
 * it empties the back stack instead.
 */
package com.bridetro.talkingsmeshariki.animations;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.TalkingSmesharikiActivity;
import com.bridetro.talkingsmeshariki.inapp.Category;
import com.bridetro.talkingsmeshariki.inapp.ProductCatalog;
import com.bridetro.talkingsmeshariki.inapp.ProductDescriptor;
import com.bridetro.talkingsmeshariki.utils.Logger;

import java.util.Collections;
import java.util.List;

public class UtensilListFragment extends Fragment implements AdapterView.OnItemClickListener {

    private static final String logTag = UtensilListFragment.class.getSimpleName();

    /**
     * This single list backs both the grid adapter and onItemClick, which keeps their order in
     * step.
     */
    private final List<ProductDescriptor> utensils;

    /**
     * The system re-creates the fragment with an empty grid; onCreate then drops the back stack.
     */
    public UtensilListFragment() {
        // An empty, immutable list, so the grid shows no items.
        utensils = Collections.emptyList();
    }

    /**
     * The list returned by getProducts is sorted in place.
     */
    public UtensilListFragment(ProductCatalog productRepository) {
        utensils = productRepository.getProducts(Category.UTENSIL);
        Collections.sort(utensils, new ProductOrderComparator());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TalkingSmesharikiActivity activity = (TalkingSmesharikiActivity) getActivity();
        // When the scene is not running, every back-stack entry is popped; the loop stops once
        // popBackStackImmediate reports nothing left.
        if (!activity.isSceneStarted()) {
            // Scene is in background, clear back stack
            FragmentManager fragmentManager = getFragmentManager();
            while (fragmentManager.popBackStackImmediate()) ;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.utensil_list_fragment, null);
        GridView gridView = (GridView) root.findViewById(R.id.GridView);
        gridView.setOnItemClickListener(this);
        // The adapter receives the same sorted list, so grid position n matches utensils.get(n).
        UtensilGridAdapter adapter = new UtensilGridAdapter(this, utensils);
        gridView.setAdapter(adapter);
        gridView.setCacheColorHint(Color.TRANSPARENT);
        return root;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Logger.verboseFormatted(logTag, "onItemClick: position=%d", position);
        // The position comes from the grid and indexes the sorted list directly.
        ProductDescriptor product = utensils.get(position);
        showProducts(product);
    }

    private void showProducts(ProductDescriptor utensil) {
        Bundle args = new Bundle();
        // The descriptor's id and its product id go to UtensilFragment under separate keys.
        args.putString("extra_product_id", utensil.getId());
        args.putString("extra_utensil_id", utensil.getProductId());
        UtensilFragment utensilFragment = new UtensilFragment();
        utensilFragment.setArguments(args);
        // Replaces the grid in right_collection and records the back-stack entry products, so Back
        // returns to the grid.
        getFragmentManager().beginTransaction()
                .replace(R.id.right_collection, utensilFragment)
                .addToBackStack("products")
                .commit();
    }
}
