/*
 * Base class for gesture handlers that turn a touched grid cell into an animation name the
 * PlaybackHandler can play. Subclasses supply their GestureType, usually resolve their animation
 * in the constructor, and report completion through the optional GestureListener. The lookup has
 * two steps. The cell key first selects a RegionAnimation from the engine's regions. Its code is
 * then translated through the AnimationMap registered for the subclass's gesture type and accepted
 * only if the engine has that animation.
 */
package com.bridetro.talkingsmeshariki.animation.gesture.handler;

import android.view.MotionEvent;

import com.bridetro.talkingsmeshariki.animation.PlaybackHandler;
import com.bridetro.talkingsmeshariki.animation.gesture.model.AnimationMap;
import com.bridetro.talkingsmeshariki.animation.gesture.model.GestureType;
import com.bridetro.talkingsmeshariki.animation.gesture.model.RegionAnimation;
import com.bridetro.talkingsmeshariki.utils.Logger;

import java.util.Map;

public abstract class GestureHandler  {
	private static final String tag = GestureHandler.class.getSimpleName();
	protected final PlaybackHandler engine;
	/**
	 * Starts true; subclasses clear it when there is nothing to play.
	 */
	protected boolean enabled;
	protected GestureListener listener;

	public GestureHandler(PlaybackHandler engine) {
		this.engine = engine;
		enabled = true;
	}

	public abstract void perform();

	public abstract void handleMotion(MotionEvent ev);

	public abstract GestureType getGestureType();
	
	public void setListener(GestureListener listener) {
		this.listener = listener;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Resolves a grid cell to an animation name the engine has loaded. It returns null when there are
	 * no regions or no region at the cell. For example, x = 3, y = 2 looks up key 23.
	 */
	protected String findAnimationAt(int x, int y) {
		String animationCode;
		final Map<Integer, RegionAnimation> regions = engine.getRegions();
		if (regions == null) {
			animationCode = null;
		} else {
			// cells are keyed as y * 10 + x
			RegionAnimation animation = regions.get(y * 10 + x);
			if (animation == null) {
				animationCode = null;
			} else {
				animationCode = animation.getAnimationCode(); 
				// The region's code is replaced by the mapped animation name, or by null.
				animationCode = findAnimation(animationCode);
			}
		}
		return animationCode;
	}

	/**
	 * Returns null when the engine has no gesture maps, when no map exists for this type, when the
	 * code is unmapped, or when the engine lacks the mapped name. Only the last two cases log a
	 * warning.
	 */
	protected String findAnimation(String animationCode) {
		final String animationName;
		final Map<GestureType, AnimationMap> gestures = engine.getGestures();
		if (gestures == null) {
			animationName = null;
		} else {
			final AnimationMap animationMap = gestures.get(getGestureType());
			if (animationMap == null) {
				animationName = null;
			} else {
				animationName = animationMap.getAnimation(animationCode);
				if (animationName != null && engine.hasAnimationType(animationName)) {
					return animationName;
				}
				Logger.warn(tag, "animation engine has no animation code -  " + animationName );
			}		
		}
		return null;
	}

}
