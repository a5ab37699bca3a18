/*
 * Declares an empty package-private class with no fields, constructors or methods.
 */
package com.bridetro.talkingsmeshariki.animation;

class EmptyHolder {
}
