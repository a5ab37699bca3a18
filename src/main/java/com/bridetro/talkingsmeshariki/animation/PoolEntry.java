/*
 * One sequence name in AnimationType's random pool, with a flag marking it played so takeNameAt
 * skips it until the pool is rebuilt.
 */
package com.bridetro.talkingsmeshariki.animation;

class PoolEntry {
    boolean played;
    private String name;

    PoolEntry(String name) {
        this.name = name;
        played = false;
    }

    final boolean isPlayed() {
        return played;
    }

    final void setPlayed(boolean value) {
        played = value;
    }

    final String getName() {
        return name;
    }
}
