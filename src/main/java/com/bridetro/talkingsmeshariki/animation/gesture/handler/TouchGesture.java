/*
 * Touch gesture handler. The constructor logs the cell, resolves it through the TOUCH map, and
 * disables itself when nothing is found. perform queues the name as speech and then notifies the
 * listener. Unlike a tickle, it does not skip an animation that is already the current one.
 */
package com.bridetro.talkingsmeshariki.animation.gesture.handler;

import android.util.Log;
import android.view.MotionEvent;

import com.bridetro.talkingsmeshariki.animation.PlaybackHandler;
import com.bridetro.talkingsmeshariki.animation.gesture.model.GestureType;
import com.bridetro.talkingsmeshariki.utils.StringUtils;

public class TouchGesture extends GestureHandler {
	private static final String tag = TouchGesture.class .getSimpleName();
	private String animationCode;

	public TouchGesture(PlaybackHandler engine, int x, int y) {
		super(engine);
		Log.d(tag, "Gesture = " + GestureType.TOUCH + ", x = " + x + ", y = " + y);

		animationCode = findAnimationAt(x, y);

		if (StringUtils.isEmpty(animationCode)) {
			this.enabled = false;
		}
	}

	@Override
	public void perform() {
		if (!StringUtils.isEmpty(animationCode)) {
			engine.queueSpeech(animationCode);
		}
		if (listener != null) {
			listener.onGestureFinished();
		}
	}

	@Override
	public void handleMotion(MotionEvent ev) {

	}

	@Override
	public GestureType getGestureType() {
		return GestureType.TOUCH;
	}

	/**
	 * Returns the resolved animation name, which is null when the lookup failed.
	 */
	public String getAnimationCode() {
		return animationCode;
	}

}
