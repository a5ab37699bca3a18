/*
 * Share destinations, each with the label that is stored in FeedbackStore and sent to analytics on
 * success.
 */
package com.bridetro.talkingsmeshariki.share;

public enum ShareTarget {
	FACEBOOK("facebook"), VK("vkontakte"), MARKET("playmarket");

	private String label;

	ShareTarget(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
