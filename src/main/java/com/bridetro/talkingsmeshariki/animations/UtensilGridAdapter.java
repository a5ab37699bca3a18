/*
 * Backs a grid with the fragment's utensil list: the count and the items come straight from that
 * list, and each cell view is reused when the grid offers one, then refilled from the product at
 * its position.
 */
package com.bridetro.talkingsmeshariki.animations;

import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.inapp.ProductDescriptor;

import java.util.List;

/**
 * One grid cell per utensil product, in the order of the given list: icon, title and price.
 */
class UtensilGridAdapter extends BaseAdapter {
    private final Fragment fragment;
    private final List<ProductDescriptor> utensils;

    public UtensilGridAdapter(Fragment fragment, List<ProductDescriptor> utensils) {
        this.fragment = fragment;
        this.utensils = utensils;
    }

    @Override
    public int getCount() {
        return utensils.size();
    }

    @Override
    public Object getItem(int position) {
        return utensils.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order and do not identify a product.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated without a parent, so the grid supplies the cell's layout parameters; a
            // recycled view skips this and is only refilled below.
            convertView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.utensil_grid_item, null);
        }

        // The price is turned into a string first, because setText with a bare int would treat it
        // as a string resource id, while the title is passed as a real resource id.
        ProductDescriptor product = utensils.get(position);
        ((ImageView) convertView.findViewById(R.id.utensil_grid_item_icon)).setImageResource(product.getIconResId());
        ((TextView) convertView.findViewById(R.id.utensil_grid_item_title)).setText(product.getTitleResId());
        ((TextView) convertView.findViewById(R.id.utensil_grid_item_price)).setText(Integer.toString(product.getPrice()));

        return convertView;
    }
}
