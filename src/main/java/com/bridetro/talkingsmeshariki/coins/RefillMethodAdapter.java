/*
 * List adapter that draws each coin offer as a row, with its icon as the image background and its
 * label as the text. A row is inflated from list_item_refill_method only when the list passes no
 * view to recycle. Recycled rows are refilled in place.
 */
package com.bridetro.talkingsmeshariki.coins;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridetro.talkingsmeshariki.R;

public class RefillMethodAdapter extends ArrayAdapter<CoinOffer> {

    private LayoutInflater inflater;

    public RefillMethodAdapter(Context context, CoinOffer[] methods) {
        // The -1 layout id is never inflated by the base class, because getView builds the rows
        // itself.
        super(context, -1, methods);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            // Inflated with a null parent, so layout params declared on the row's root are not
            // applied from a parent.
            view = inflater.inflate(R.layout.list_item_refill_method, null);
        }

        CoinOffer method = getItem(position);

        ImageView icon = (ImageView) view.findViewById(R.id.list_item_refill_method_icon);
        TextView label = (TextView) view.findViewById(R.id.list_item_refill_method_label);

        icon.setBackgroundResource(method.getIconResId());
        label.setText(method.getLabel());

        return view;
    }
}
