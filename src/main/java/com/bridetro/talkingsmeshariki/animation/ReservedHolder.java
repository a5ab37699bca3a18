/*
 * Empty class with only a package-private constructor, holding no state.
 */
package com.bridetro.talkingsmeshariki.animation;

class ReservedHolder {

    ReservedHolder() {
    }

}
