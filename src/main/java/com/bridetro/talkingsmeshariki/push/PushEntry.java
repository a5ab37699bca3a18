package com.bridetro.talkingsmeshariki.push;

import com.bridetro.talkingsmeshariki.offerwall.StringTable;
import com.bridetro.talkingsmeshariki.utils.Logger;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One push of the pushes file: its id, the app versions it is meant for, and its notification
 * and sales parts.
 */
public class PushEntry {
	private static final String TAG = PushEntry.class.getSimpleName();

	private final String id;
	private final int minVersion;
	private final int maxVersion;
	//the notification to show, or null
	private final PushNotification notification;
	//the sales to pass on, or null
	private final SalesPush sales;

	private PushEntry(String id, int minVersion, int maxVersion, PushNotification notification, SalesPush sales) {
		this.id = id;
		this.minVersion = minVersion;
		this.maxVersion = maxVersion;
		this.notification = notification;
		this.sales = sales;
	}

	public String getId() {
		return id;
	}

	public int getMinVersion() {
		return minVersion;
	}

	public int getMaxVersion() {
		return maxVersion;
	}

	public PushNotification getNotification() {
		return notification;
	}

	public SalesPush getSales() {
		return sales;
	}

	/**
	 * Parses a push. The parser must be on the push start tag; it is left on the push end tag.
	 * @param parser The parser
	 * @param appVersionCode The version code of the app
	 * @return parsed push or {@code null} if its versions are not numbers
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	public static PushEntry parse(XmlPullParser parser, int appVersionCode)
			throws IOException, XmlPullParserException {
		String id = parser.getAttributeValue(null, "id");
		String minVersionStr = parser.getAttributeValue(null, "minVersion");
		String maxVersionStr = parser.getAttributeValue(null, "maxVersion");
		StringTable strings = null;
		PushNotification notification = null;
		SalesPush sales = null;
		int eventType = parser.next();
		while (eventType != XmlPullParser.END_DOCUMENT
				&& !(eventType == XmlPullParser.END_TAG && parser.getName().equalsIgnoreCase("push"))) {
			if (eventType == XmlPullParser.START_TAG) {
				String tagName = parser.getName();
				if (tagName.equalsIgnoreCase("locales")) {
					strings = StringTable.parse(parser);
					//the string table leaves the parser one event past its end tag
					eventType = parser.getEventType();
					continue;
				} else if (tagName.equalsIgnoreCase("notification")) {
					notification = PushNotification.parse(parser, id, strings);
				} else if (tagName.equalsIgnoreCase("pushlet")) {
					sales = SalesPush.parse(parser);
				}
			}
			eventType = parser.next();
		}
		try {
			return new PushEntry(id, Integer.parseInt(minVersionStr), Integer.parseInt(maxVersionStr),
					notification, sales);
		} catch (NumberFormatException e) {
			Logger.warnFormatted(TAG, "parse: invalid versions of push %s: %s-%s, appVersionCode=%d",
					id, minVersionStr, maxVersionStr, appVersionCode);
			return null;
		}
	}
}
