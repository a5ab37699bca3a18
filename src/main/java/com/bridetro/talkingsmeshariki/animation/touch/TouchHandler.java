/*
 * Routes touches on a view either to the gesture currently playing or, when none is active, to a
 * gesture detector that reports back through createController. createController maps the touch
 * point to a 10 by 15 grid cell. For taps and tickles it builds a TouchGesture or TickleGesture,
 * performs it, and keeps it as current until onGestureFinished clears it. While current is set,
 * the detector sees no events, so no new gestures are recognized.
 */
package com.bridetro.talkingsmeshariki.animation.touch;

import android.content.Context;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

import com.bridetro.talkingsmeshariki.animation.PlaybackHandler;
import com.bridetro.talkingsmeshariki.animation.gesture.handler.GestureHandler;
import com.bridetro.talkingsmeshariki.animation.gesture.handler.GestureListener;
import com.bridetro.talkingsmeshariki.animation.gesture.handler.TickleGesture;
import com.bridetro.talkingsmeshariki.animation.gesture.handler.TouchGesture;
import com.bridetro.talkingsmeshariki.utils.Logger;

public class TouchHandler implements View.OnTouchListener, GestureListener {

    /**
     * Screen size in pixels; TouchGestureListener reads these as swipe distance thresholds.
     */
    final int width;
    final int height;
    private final int xOffset;
    private final int cellHeight;
    private final int cellWidth;
    private TouchDetector detector;
    private PlaybackHandler engine;
    private static final String TAG;
    private volatile GestureHandler current;
    /**
     * Called directly for rightward swipes. After clearListener it is null, and those swipes do
     * nothing.
     */
    TouchEventListener listener;

    static {
        TAG = TouchHandler.class.getSimpleName();
    }

    public TouchHandler(Context context, View view, PlaybackHandler animationEngine, int displayWidth, int displayHeight, int offsetWidth, TouchEventListener listener) {
        super();
        this.engine = animationEngine;
        this.width = displayWidth;
        this.height = displayHeight;
        // Half the difference between display width and offset width, added to x before finding
        // the column. For example, widths 480 and 400 give 40.
        this.xOffset = (displayWidth - offsetWidth) / 2;
        this.cellHeight = displayHeight / 15;
        this.cellWidth = displayWidth / 10;
        this.detector = new TouchDetector(this, context);
        this.listener = listener;
    }

    @Override
    public void onGestureFinished() {
        this.current = null;
    }


    @Override
    public boolean onTouch(View view, MotionEvent event) {

        // current is volatile and onGestureFinished may clear it, so it is read once more inside
        // the lock, into a local.
        if (current != null) {
            synchronized (TouchHandler.class) {
                GestureHandler gesture = current;
                if (gesture != null) {
                    gesture.handleMotion(event);
                }
            }
        } else {
            detector.handleTouch(event);
        }
        return true;
    }

    final synchronized void createController(InteractivityEvent event, MotionEvent motion, MotionEvent event2) {
        int cellX;
        int cellY;
        Logger.debugFormatted(TouchHandler.TAG, "createInteractivityController: Starting interactivity: %s", event);
        // No gesture starts while the engine reports the splash.
        if (this.engine.isSplash()) {
            return;
        }
        // grid cell under the touch point
        if (motion != null) {
            // Example: cellWidth 48, xOffset 40 and x 100 give floor(140 / 48) = 2; cellHeight 53
            // and y 300 give floor(5.66) = 5.
            cellX = ((int) FloatMath.floor((motion.getX() + this.xOffset) / this.cellWidth));
            cellY = ((int) FloatMath.floor(motion.getY() / ((float) this.cellHeight)));
        } else {
            // Events without a touch point use cell 0, 0.
            cellX = 0;
            cellY = 0;
        }
        // Only TAP and TICKLE build a gesture. Other events reach the block below only if a
        // gesture is already active, and that gesture then gets perform and event2 again.
        if (current == null) {
            switch (event) {
                case TAP: {
                    this.current = new TouchGesture(this.engine, cellX, cellY);
                    // if it's lamp on top layer, not handling this event
                    if (current.isEnabled()) {
                        // motion is non-null here because TAP comes from onSingleTapUp, which
                        // passes its event.
                        boolean intersects = engine.getLayerManager().hasIntersection(motion.getX(), motion.getY());
                        Logger.debugFormatted(TouchHandler.TAG, "createInteractivityController: check for intersection with layer hasIntersection=%b", intersects);
                        if (intersects && ((TouchGesture) current).getAnimationCode()
                                .equalsIgnoreCase("lamp")) {
                            current = null;
                        }
                    }

                    break;
                }
                case TICKLE: {
                    this.current = new TickleGesture(this.engine, cellX, cellY);
                    break;
                }
            }
        }

        if (this.current != null) {
            // The handler registers itself so that onGestureFinished can clear current when the
            // gesture ends. A disabled gesture is discarded at once.
            current.setListener(this);
            if (this.current.isEnabled()) {
                this.current.perform();
                if (event2 != null) {
                    this.current.handleMotion(event2);
                }
            } else {
                this.current = null;
            }
        }
    }

    public void clearListener() {
        this.listener = null;
    }

    public void setEngine(PlaybackHandler engine) {
        this.engine = engine;
    }
}
