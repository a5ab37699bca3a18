package com.bridetro.talkingsmeshariki.statistics;

/**
 * Enum with types of event
 * 
 */
enum EventType {
	/**
	 * These ints double as Handler message codes in AnalyticsTracker, so each must stay unique;
	 * fromValue returns the first match.
	 */
	START(1), EVENT(3), REFERRER_EVENT(4), VIEW(20), STOP(100), TRANSACTION(5);

	private int value;
	
	EventType(int value) {
		this.value = value;
	}
	
	/**
	 * Given an integer value, returns the corresponding EventType enum.
	 * @param value The corresponding value
	 * @return An EventType enum.
	 */
	public static EventType fromValue(int value) {
	    for (EventType en : values()) {
	      if (en.value == value) {
	        return en;
	      }
	    }
	    
	    throw new IllegalArgumentException("unknown value " + value);
	}
	
	public int getValue() {
		return value;
	}
}
