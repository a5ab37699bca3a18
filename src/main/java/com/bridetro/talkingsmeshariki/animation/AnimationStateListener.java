/*
 * Receives state changes; AnimationPlayer calls the flagged form on a sequence's first frame.
 */
package com.bridetro.talkingsmeshariki.animation;

public interface AnimationStateListener {
	void onStateChanged(AnimationState state);
	void onStateChangedWithFlag(AnimationState state, boolean isPlaying);
}
