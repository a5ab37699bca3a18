/*
 * Gesture kinds that the touch classes recognize and pass to handlers.
 */
package com.bridetro.talkingsmeshariki.animation.touch;

public enum InteractivityEvent {
    TAP,
    TICKLE,
    SWIPE_LEFT,
    SWIPE_DOWN,
    SWIPE_DOWN_FREEZED,
    SWIPE_RIGHT
}
