/*
 * Wraps an Android GestureDetector so TouchHandler can feed it raw motion events. Recognized
 * gestures go to a TouchGestureListener, which reports back through the same handler.
 */
package com.bridetro.talkingsmeshariki.animation.touch;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

class TouchDetector {
    private GestureDetector detector;
    final TouchHandler handler;

    public TouchDetector(TouchHandler handler, Context context) {
        super();
        this.handler = handler;
        this.detector = new GestureDetector(context, new TouchGestureListener(this, handler));
    }

    public void handleTouch(MotionEvent event) {

        this.detector.onTouchEvent(event);
    }
}
