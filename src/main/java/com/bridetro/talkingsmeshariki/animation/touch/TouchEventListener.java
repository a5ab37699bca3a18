/*
 * Callback for gesture events that the touch code forwards directly, such as rightward swipes.
 */
package com.bridetro.talkingsmeshariki.animation.touch;

public interface TouchEventListener {

    public void onEvent(InteractivityEvent event);

}
