/*
 * Rows are inflated on demand or reused from convertView, then refilled for the offer at that
 * position.
 */
package com.bridetro.talkingsmeshariki.offerwall;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.content.BitmapCache;

import java.util.List;

/**
 * Shows each offer's banner and description; each row carries its OfferItem as the tag.
 */
public class OfferWallAdapter extends ArrayAdapter<OfferItem> {
	private final BitmapCache bitmapCache;

	public OfferWallAdapter(Context context, List<OfferItem> offers) {
		// Resource id 0 works here because getView inflates its own layout rather than using the
		// ArrayAdapter default view.
		super(context, 0, offers);
		// One cache per adapter, shared by all rows and looked up by banner link.
		bitmapCache = new BitmapCache(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(getContext()).inflate(R.layout.offerwall_item, parent, false);
		}
		OfferItem item = getItem(position);
		((ImageView) row.findViewById(R.id.offerwall_item_banner)).setImageBitmap(bitmapCache.getBitmap(item.getBannerLink()));
		((TextView) row.findViewById(R.id.offerwall_item_description)).setText(item.getDescription());
		// Click handlers can read the offer back from the row without needing the position.
		row.setTag(item);
		return row;
	}
}
