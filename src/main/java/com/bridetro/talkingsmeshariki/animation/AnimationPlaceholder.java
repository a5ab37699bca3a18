/*
 * Declares an empty package-private class with no members.
 */
package com.bridetro.talkingsmeshariki.animation;

class AnimationPlaceholder {
}
