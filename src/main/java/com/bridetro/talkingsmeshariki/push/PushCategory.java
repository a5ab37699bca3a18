package com.bridetro.talkingsmeshariki.push;

/**
 *  Defines possible push message categories
 */
public enum PushCategory {
	/**
	 * Unknown push category value
	 */
	UNKNOWN("UNKNOWN"),
	/**
	 * Open the app push command
	 */
	OPEN_APP("OPEN_APP"),
	/**
	 * Open an app story
	 */
	SHOW_STORY("SHOW_STORY"),
	/**
	 * Start an activity by the push's action and url
	 */
	START_ACTIVITY("START_ACTIVITY");
	
	private String value;
	
	PushCategory(String value) {
		this.value = value;
	}

	public static PushCategory fromValue(String value) {
		for (PushCategory category : values()) {
			if (value.equalsIgnoreCase(category.value)) {
				return category;
			}
		}
		throw new IllegalArgumentException("Unknown value " + value);
	}
}
