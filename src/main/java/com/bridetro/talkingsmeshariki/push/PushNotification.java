package com.bridetro.talkingsmeshariki.push;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.bridetro.talkingsmeshariki.TalkingSmesharikiActivity;
import com.bridetro.talkingsmeshariki.offerwall.StringTable;
import com.bridetro.talkingsmeshariki.utils.Logger;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Represents a notification which can be shown in notification bar.
 */
public class PushNotification {
	//The notification identifier. Notifications with same id are not shown several
	// times in notification bar.
	private String id;
	// The title of the notification in notification bar
	private String title;
	//The message text of the notification in notification bar 
	private String message;
	//The intent description (action, type, url and extras)
	private final Bundle extras;

	//Constructs a new instance of notification
	private PushNotification(String id, String title, String message, Bundle extras) {
		this.id = id;
		this.title = title;
		this.message = message;
		this.extras = extras;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Parses the push notification from XML input stream.
	 * @param parser The parser
	 * @param pushId The push identifier
	 * @param localizedStrings The class for localizing texts
	 * @return parsed push notification
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	public static PushNotification parse(XmlPullParser parser, String pushId, StringTable localizedStrings) 
			throws IOException, XmlPullParserException {
		if (localizedStrings == null) {
			localizedStrings = new StringTable();
		}
		String title = parser.getAttributeValue(null, "title");
		String message = parser.getAttributeValue(null, "message");
		Bundle extras = null;
		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			switch (eventType) {
			case XmlPullParser.START_TAG:
				if (parser.getName().equalsIgnoreCase("intent")) {
					extras = parseIntent(parser, localizedStrings);
				}
				break;
			case XmlPullParser.END_TAG:
				if (parser.getName().equalsIgnoreCase("notification")) {
					done = true;
				}
				break;
			}
		}
		return new PushNotification(
				pushId, 
				localizedStrings.resolve(title), 
				localizedStrings.resolve(message),
				extras);
	}

	private static Bundle parseIntent(XmlPullParser parser, StringTable localizedStrings) 
			throws IOException, XmlPullParserException {
		boolean done = false;
		Bundle bundle = new Bundle();
		String action = parser.getAttributeValue(null, "action");
		String type = parser.getAttributeValue(null, "type");
		String url = parser.getAttributeValue(null, "url");
		bundle.putString("key_action", action);
		bundle.putString("key_type", type);
		bundle.putString("key_url", url);
		while (!done) {
			int eventType = parser.next();
			switch (eventType) {
			case XmlPullParser.START_TAG:
				String tagName = parser.getName();
					if (tagName.equalsIgnoreCase("intent")) {
						//do nothing
					} else if (tagName.equalsIgnoreCase("extras")) {
						Bundle extras = parseExtras(parser, localizedStrings);
						if (extras != null) {
							bundle.putBundle("key_extras", extras);
						}
					}
				break;
			case XmlPullParser.END_TAG:
				if (parser.getName().equalsIgnoreCase("intent")) {
					done = true;
				}
				break;
			}
		}
		return bundle;
		
	}

	private static Bundle parseExtras(XmlPullParser parser, StringTable localizedStrings) throws IOException,
	XmlPullParserException {
		boolean done = false;
		Bundle bundle = new Bundle();
		while (!done) {
			int eventType = parser.next();
			switch (eventType) {
			case XmlPullParser.START_TAG:
				String tagName = parser.getName();
				if (tagName.equalsIgnoreCase("extra")) {
					String key = parser.getAttributeValue(null, "key");
					String type = parser.getAttributeValue(null, "type");
					String value = parser.getAttributeValue(null, "value"); 
					bundle.putString(key, localizedStrings.resolve(value));
				}
				break;
			case XmlPullParser.END_TAG:
				if (parser.getName().equalsIgnoreCase("extras")) {
					done = true;
				}
				break;
			}
		}
		return bundle;
	}

	// Creates new intent ready to be assigned to a pending intent object.
	// @return new intent
	public Intent createIntent(Context context) {
		Intent intent = null;
		PushCategory type = null;
		if (extras == null) {
			return intent;
		}
		try {
			String typeString = extras.getString("key_type");
			type = PushCategory.fromValue(typeString);
		} catch (IllegalArgumentException e) {
			Logger.errorException("unknown category", e);
			return intent;
		}
		
		String action = extras.getString("key_action");
		if (type == PushCategory.OPEN_APP) {
			intent = new Intent(context, TalkingSmesharikiActivity.class);
			intent.setAction(action);
			intent.addCategory("com.bridetro.talkingsmeshariki.push.NOTIFICATION");
		} else if (type == PushCategory.START_ACTIVITY) {
			String url = extras.getString("key_url");
			if (url == null) {
				intent = new Intent(action);
			} else {				
				intent = new Intent(action, Uri.parse(url));
			}
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		} else {
			//Other action types are not handled
			return intent;
		}
		
		Bundle extras = this.extras.getBundle("key_extras");
		if (extras != null) {
			intent.putExtras(extras);
		}
		return intent;
	}
	
}
