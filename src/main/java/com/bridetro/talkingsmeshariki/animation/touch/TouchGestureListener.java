/*
 * Turns gesture callbacks into interactivity events by checking how far and how quickly a finger
 * moved. onDown stamps the start time. onScroll and onFling then compare the time since that stamp
 * with 250 ms, and the distance moved with fractions of the handler's width and height. Most
 * events start a controller through the handler, but a fast rightward swipe goes to the handler's
 * listener instead.
 */
package com.bridetro.talkingsmeshariki.animation.touch;

import android.view.GestureDetector;
import android.view.MotionEvent;

class TouchGestureListener extends GestureDetector.SimpleOnGestureListener {

    final TouchDetector detector;
    final TouchHandler handler;
    private long downTime;

    TouchGestureListener(TouchDetector detector, TouchHandler handler) {
        super();
        this.detector = detector;
        this.handler = handler;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2,
                            float distanceX, float distanceY) {
        if (e1 != null && e2 != null) {
            // A drag counts as a frozen downward swipe only if it has lasted longer than 250 ms
            // and moved down more than a fifth of the height. For example, on an 800 px screen it
            // must move more than 160 px. It fires again on every scroll callback that qualifies.
            if (elapsedSinceDown() > 250L) {
                if (e2.getY() - e1.getY() > detector.handler.height / 5) {
                    detector.handler.createController(InteractivityEvent.SWIPE_DOWN_FREEZED, null, null);
                }
            }
        }
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        detector.handler.createController(InteractivityEvent.TAP, e, null);
        return true;
    }


    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2,
                           float velocityX, float velocityY) {
        // Flings count only within 250 ms of the down event. Horizontal travel beyond a third of
        // the width (160 px at 480 px) is checked before any vertical test.
        if (elapsedSinceDown() < 250L) {
            if (Math.abs(e2.getX() - e1.getX()) > detector.handler.width / 3) {
                if (e1.getX() < e2.getX()) {
                    if (this.detector.handler.listener != null) {
                        this.detector.handler.listener.onEvent(InteractivityEvent.SWIPE_RIGHT);
                    }
                } else {
                    detector.handler.createController(InteractivityEvent.SWIPE_LEFT, null, null);
                }
            } else if (e2.getY() - e1.getY() > detector.handler.height / 5) {
                if (e1.getY() < e2.getY()) {
                    detector.handler.createController(InteractivityEvent.SWIPE_DOWN, null, null);
                }
            } else if (Math.abs(e2.getY() - e1.getY()) < detector.handler.height / 2 || Math.abs(e2.getX() - e1.getX()) < detector.handler.width / 3) {
                // Passes e1, so the tickle cell is where the finger went down.
                detector.handler.createController(InteractivityEvent.TICKLE, e1, null);
            }
        }
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Recorded on every down event, so elapsedSinceDown measures each gesture from its own
        // start.
        this.downTime = System.currentTimeMillis();
        return true;
    }

    private long elapsedSinceDown() {
        return System.currentTimeMillis() - this.downTime;
    }

}
