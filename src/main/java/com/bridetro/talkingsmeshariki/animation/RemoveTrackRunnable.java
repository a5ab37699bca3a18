/*
 * Runnable that PlaybackHandler.removeTrack posts, so the track leaves the list on the handler's
 * looper thread.
 */
package com.bridetro.talkingsmeshariki.animation;

class RemoveTrackRunnable implements Runnable {
    final PlaybackHandler playbackHandler;
    final AnimationTrack track;

    RemoveTrackRunnable(PlaybackHandler playbackHandler, AnimationTrack track) {
        this.playbackHandler = playbackHandler;
        this.track = track;
    }

    @Override
    public void run() {
        playbackHandler.tracks.remove(track);
    }
}
