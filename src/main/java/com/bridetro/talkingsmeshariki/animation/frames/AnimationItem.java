/*
 * Immutable pair of a frame's drawable resource id and how many milliseconds that frame stays on
 * screen.
 */
package com.bridetro.talkingsmeshariki.animation.frames;

class AnimationItem {
	private final long duration;
	private final int resId;

	public AnimationItem(int resId, long duration) {
		this.resId = resId;
		this.duration = duration;
	}

	public int getResId() {
		return resId;
	}


	public long getDuration() {
		return duration;
	}	
}
