/*
 * Callback invoked at the end of a handler's perform, whether or not anything was queued.
 */
package com.bridetro.talkingsmeshariki.animation.gesture.handler;

public interface GestureListener {
	void onGestureFinished();
}
