/*
 * Tickle gesture handler. The constructor resolves the touched cell through the TICKLE map and
 * disables itself when no name is found or when that name equals the engine's current label.
 * perform queues the name as speech and then notifies the listener. Motion events are ignored.
 */
package com.bridetro.talkingsmeshariki.animation.gesture.handler;

import android.view.MotionEvent;

import com.bridetro.talkingsmeshariki.animation.PlaybackHandler;
import com.bridetro.talkingsmeshariki.animation.gesture.model.GestureType;
import com.bridetro.talkingsmeshariki.utils.StringUtils;

public class TickleGesture extends GestureHandler {
	private String animationCode;
	
	public TickleGesture(PlaybackHandler engine, int x, int y) {
		super(engine);
		
		this.animationCode = findAnimationAt(x, y);
		
		final String currentLabel = engine.getCurrentLabel();
		
		if (StringUtils.isEmpty(animationCode)) {
			this.enabled = false;
		}
		// skip the tickle if that animation is already the current one
		if (enabled && currentLabel != null && currentLabel.equals(animationCode)) {
			enabled = false;
		}
	}
	
	@Override
	public void perform() {
		// Checked again here because perform does not look at enabled.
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
		return GestureType.TICKLE;
	}

}
