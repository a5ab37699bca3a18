/*
 * Reads one sale from a pushlet XML element into a Bundle and hands that bundle to
 * SalesIntentService. parse walks the parser to the closing pushlet tag and stores the sale's
 * start and end times in milliseconds. parseProducts reads the products up to the closing sale tag
 * and maps each product id to its coin price. The bundle goes to the service under the extra
 * sales_bundle.
 */
package com.bridetro.talkingsmeshariki.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bridetro.talkingsmeshariki.content.SalesIntentService;
import com.bridetro.talkingsmeshariki.utils.Logger;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Represents an action of ongoing product sales
 */
public class SalesPush {
	private final static String TAG = SalesPush.class.getSimpleName();
	//bundle with the sale dates and products
	private final Bundle salesBundle;
	
	private SalesPush(Bundle bundle) {
		salesBundle = bundle;
	}

	/**
	 * Sends sales to {@link SalesIntentService}
	 * @param context the context for sending the request
	 * @return {@code true} if sales has been sent (passed for further processing)
	 */
	public boolean sendToService(Context context) {
		Intent intent = new Intent(context, SalesIntentService.class);
		intent.putExtra("sales_bundle", salesBundle);
		context.startService(intent);
		// Returns true once startService has been called; the service's own result is not awaited.
		return true;
	}

	/**
	 * Parses sales xml
	 * @param parser the parser
	 * @return a new instance of sales push object
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	public static SalesPush parse(XmlPullParser parser)
			throws IOException, XmlPullParserException {
		boolean done = false;
		// Stays null when no sale element appears, so the returned push then carries a null
		// bundle; a later sale element replaces an earlier one.
		Bundle bundle = null;
		while (!done) {
			int eventType = parser.next();
			switch (eventType) {
			case XmlPullParser.START_TAG:
				String tagName = parser.getName();
				if (tagName.equalsIgnoreCase("pushlet")) {
					//do nothing
				}  else if (tagName.equalsIgnoreCase("sale")) {
					// The pattern has no zone part, so the text is read as local time in the
					// default time zone.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
					String activationDateStr = parser.getAttributeValue(null, "activationDate");
					String deactivationDateStr = parser.getAttributeValue(null, "deactivationDate");
					Date dateStart, dateEnd;
					try { 
						dateStart = sdf.parse(activationDateStr);
						dateEnd = sdf.parse(deactivationDateStr);
					} catch (ParseException e) {
						Logger.warnThrowable(TAG, "parseXML: can't parse sale dates", e);
						// A bad date drops the whole push: null is returned, not a push without
						// the sale.
						return null;
					}
					bundle = new Bundle();
					bundle.putLong("key_start_date", dateStart.getTime());
					bundle.putLong("key_end_date", dateEnd.getTime());
					// parseProducts consumes the events through the closing sale tag, so this loop
					// never sees that end tag.
					bundle.putBundle("key_products", parseProducts(parser));
				}
				break;
			case XmlPullParser.END_TAG:
				if (parser.getName().equalsIgnoreCase("pushlet")) {
					done = true;
				}
				break;
			}
		}
		return new SalesPush(bundle);
	}

	// Parses all products in sales
	private static Bundle parseProducts(XmlPullParser parser)
			throws IOException, XmlPullParserException {
		Bundle bundle = new Bundle();
		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			switch (eventType) {
			case XmlPullParser.START_TAG:
				String tagName = parser.getName();
				if (tagName.equalsIgnoreCase("product")) {
					String id = parser.getAttributeValue(null, "id");
					String priceStr = parser.getAttributeValue(null, "priceInCoins");
					int price;
					try {
						price = Integer.parseInt(priceStr);
					} catch (NumberFormatException e) {
						Logger.warnFormatted(TAG, "parseSalesProductsXML: invalid price %s", priceStr);
						// This break leaves the switch, so the product is skipped and reading goes
						// on with the next event.
						break;
					}				
					// A repeated id keeps the last price read.
					bundle.putInt(id, price);
				}
				break;
			case XmlPullParser.END_TAG:
				if (parser.getName().equalsIgnoreCase("sale")) {
					done = true;
				}
				break;
			}
		}
		Logger.verboseFormatted(TAG, "parseSalesProductsXML: products count=%d", bundle.keySet().size());
		return bundle;
	}
	
}
