/*
 * Playback states held in PlaybackHandler.state, which AnimationPlayer.update branches on.
 */
package com.bridetro.talkingsmeshariki.animation;

public enum AnimationState {
	SPLASH, IDLE, INTERACTIVITY, TALKING, LISTENING, REPLAYING
}
