/*
 * Called by FeedbackStore after a key and value were saved successfully.
 */
package com.bridetro.talkingsmeshariki.share;

public interface PreferenceListener {
	void onSaved(String key, String value);
}
