/*
 * Supplies a list of ProductItems to a ListView, inflating a row layout only when no recycled view
 * is offered. Each bind sets the icon and title, attaches the shared click listener to the row's
 * button and stores the row position as the button's tag, so the listener can fetch the item with
 * getItem. A row shows either a button labelled remove or apply, or a status text, depending on
 * the item's unlocked and buttonVisible flags.
 */
package com.bridetro.talkingsmeshariki.animations;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridetro.talkingsmeshariki.R;

import java.util.ArrayList;

class ProductListAdapter extends BaseAdapter {
    /**
     * The owner's list is kept as given, and changes to it show after notifyDataSetChanged.
     */
    private final ArrayList<ProductItem> items;
    private final Context context;
    private final View.OnClickListener clickListener;

    public ProductListAdapter(Context context, ArrayList<ProductItem> items, View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        this.context = context;
        this.items = items;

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
        // The position serves as the id, so ids do not follow an item when the list is reordered.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row keeps the visibility and text from its last bind, so bindItemView has to
        // set every field in each branch.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.product_list_item, null);
        }


        bindItemView(position, convertView);

        return convertView;
    }

    private void bindItemView(int position, View convertView) {
        ProductItem item = (ProductItem) getItem(position);

        ((ImageView) convertView.findViewById(R.id.item_image)).setBackgroundResource(item.getProduct().getIconResId());
        ((TextView) convertView.findViewById(R.id.item_title)).setText(item.getProduct().getTitleResId());

        convertView.findViewById(R.id.buy_button).setOnClickListener(clickListener);

        // Three cases: unlocked with a visible button shows "remove", enabled according to the
        // item; unlocked without a button hides it and shows the status text; locked shows "apply"
        // and hides the status text.
        if (item.isUnlocked()) {
            if (item.isButtonVisible()) {
                ((TextView) convertView.findViewById(R.id.status_text)).setVisibility(View.GONE);
                ((Button) convertView.findViewById(R.id.buy_button)).setText(R.string.remove_product);
                ((Button) convertView.findViewById(R.id.buy_button)).setVisibility(View.VISIBLE);
                ((Button) convertView.findViewById(R.id.buy_button)).setEnabled(item.isEnabled());
            } else {
                ((Button) convertView.findViewById(R.id.buy_button)).setVisibility(View.GONE);
                ((TextView) convertView.findViewById(R.id.status_text)).setVisibility(View.VISIBLE);
                ((TextView) convertView.findViewById(R.id.status_text)).setText(item.getStatusText());
                ((Button) convertView.findViewById(R.id.buy_button)).setText(R.string.remove_product);
            }
        } else {
            ((TextView) convertView.findViewById(R.id.status_text)).setVisibility(View.GONE);
            ((Button) convertView.findViewById(R.id.buy_button)).setText(R.string.apply_product);
            ((Button) convertView.findViewById(R.id.buy_button)).setVisibility(View.VISIBLE);
            ((Button) convertView.findViewById(R.id.buy_button)).setEnabled(item.isEnabled());
        }

        // Set on every bind because a recycled view may still carry an earlier row's position. The
        // click listener reads it back as an int.
        convertView.findViewById(R.id.buy_button).setTag(position);
    }


}
