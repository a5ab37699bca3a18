/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.bridetro.talkingsmeshariki.install;

class UnusedHolder {
}
