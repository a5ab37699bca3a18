/*
 * One-shot completion hook that PlaybackHandler calls when a replay runs out of frames.
 */
package com.bridetro.talkingsmeshariki.animation;

public interface Completable {
    void complete();
}
