/*
 * Per-gesture table that maps a region code to an animation name, with a second table for
 * sequences. Both tables are HashMaps, so adding an existing id replaces its earlier value.
 * Lookups through getAnimation consult only the animations table.
 */
package com.bridetro.talkingsmeshariki.animation.gesture.model;

import com.bridetro.talkingsmeshariki.utils.Logger;

import java.util.HashMap;
import java.util.Map;

public class AnimationMap {
	private GestureType gesture;
	private Map<String, String> animations = new HashMap<String, String>();
	private Map<String, String> sequences = new HashMap<String, String>();

	public GestureType getGesture() {
		return gesture;
	}

	public void setGesture(GestureType gesture) {
		this.gesture = gesture;
	}

	public void addAnimation(String id, String animation) {
		Logger.debugFormatted("Animation", "Adding animation '%s' to gesture %s, region %s", animation, gesture, id);
		animations.put(id, animation);
	}
	
	public void addSequence(String id, String sequence) {
		Logger.debugFormatted("Animation", "Adding sequence '%s' to gesture %s, region %s", sequence, gesture, id);
		sequences.put(id, sequence);
	}
	
	public String getAnimation(String id) {
		// Returns null for an unknown id, which GestureHandler.findAnimation treats as no
		// animation.
		return animations.get(id);
	}
}
