/*
 * Keeps share results in the private "FeedbackStatus" preferences, keyed by the text passed to
 * shareTo with the target label as value, and notifies an optional PreferenceListener after each
 * successful save.
 */
package com.bridetro.talkingsmeshariki.share;

import android.content.Context;
import android.content.SharedPreferences;

import com.bridetro.youtube.util.AppInfo;

public class FeedbackStore {
	private SharedPreferences prefs;
	private PreferenceListener listener;

	public FeedbackStore(Context context) {
		this.prefs = context.getApplicationContext().getSharedPreferences("FeedbackStatus", Context.MODE_PRIVATE);
	}

	public boolean save(String key, String value) {
		// commit() writes synchronously and reports success; the listener hears only about writes
		// that returned true.
		boolean result = prefs.edit().putString(key, value).commit();
		if (result && listener != null) {
			listener.onSaved(key, value);
		}
		return result;
	}

	public boolean contains(String key) {
		return prefs.getString(key, null) != null;
	}

	public void setListener(PreferenceListener listener) {
		this.listener = listener;
	}

	public void resetIfRequested(AppInfo appInfo) {
		// Clears every stored entry, but only on debuggable builds.
		if (appInfo.isDebuggable()) {
			prefs.edit().clear().commit();
		}
	}
}
