/*
 * Three result outcomes, each paired with a display label string.
 */
package com.bridetro.talkingsmeshariki.statistics;

/**
 * Result Codes
 * 
 */
public enum ResultCode {
	OK("OK"),
	CANCEL("Cancel"),
	ERROR("Error");
	
	private String label;
		
	ResultCode(String label) {
		this.label = label;
	}
}
