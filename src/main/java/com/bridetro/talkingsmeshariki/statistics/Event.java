package com.bridetro.talkingsmeshariki.statistics;

import com.bridetro.talkingsmeshariki.utils.StringUtils;

/**
 * Event class for storing events for GA tracking
 * 
 */

final class Event {
	private String category;
	private String action;
	private String label;
	private long value;
	
	/**
	 * All three strings must be non-empty or construction throws IllegalArgumentException; value
	 * is the optional numeric part printed as optValue.
	 */
	public Event(String category, String action, String label, long value) {
		if(StringUtils.isEmpty(category)) {
			throw new IllegalArgumentException("category can't be empty or null");
		} 
		
		if(StringUtils.isEmpty(action)) {
			throw new IllegalArgumentException("action can't be empty or null");
		}
		
		if(StringUtils.isEmpty(label)) {
			throw new IllegalArgumentException("action can't be empty or null");
		}
		
		this.category = category;
		this.action = action;
		this.label = label;
		this.value = value;
	}
	
	/**
	 * Same checks as the four-argument form, with the value fixed at 0.
	 */
	public Event(String category, String action, String label) {
		if(StringUtils.isEmpty(category)) {
			throw new IllegalArgumentException("category can't be empty or null");
		} 
		
		if(StringUtils.isEmpty(action)) {
			throw new IllegalArgumentException("action can't be empty or null");
		}
		
		if(StringUtils.isEmpty(label)) {
			throw new IllegalArgumentException("action can't be empty or null");
		}
		
		this.category = category;
		this.action = action;
		this.label = label;
		this.value = 0;
	}
	
	@Override
	public String toString() {
		// AnalyticsTracker logs this string whenever it handles a message carrying an Event.
		return String.format("cat=%s, action=%s, label=%s, optValue=%d", category, action, label, value);
	}
	
	
	/**
	 * Get events category name
	 * @return String category name
	 */
	public String getCategory() {
		return category;
	}

	/**
	 * Get events action name
	 * @return String action name
	 */
	public String getAction() {
		return action;
	}

	/**
	 * Get events label name
	 * @return String label name
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Get events value
	 * @return long value
	 */
	public long getValue() {
		return value;
	}
}
