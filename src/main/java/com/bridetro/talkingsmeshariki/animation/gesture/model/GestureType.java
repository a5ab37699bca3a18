/*
 * Gesture kinds used as AnimationMap keys. toString returns the lowercase label, so SWIPE_LEFT
 * prints "swipe_left".
 */
package com.bridetro.talkingsmeshariki.animation.gesture.model;

public enum GestureType {
	TOUCH("touch"), 
	TICKLE("tickle"), 
	ROTATE("rotate"), 
	SWIPE_RIGHT("swipe_right"), 
	SWIPE_LEFT("swipe_left"), 
	SWIPE_DOWN("swipe_down");
	
	private String label;

	GestureType(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		return this.label;
	}
}
