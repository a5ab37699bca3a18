/*
 * Runnable that PlaybackHandler.addTrack posts to itself, so the track joins the handler's track
 * list on that handler's looper thread.
 */
package com.bridetro.talkingsmeshariki.animation;

class AddTrackRunnable implements Runnable {
    final PlaybackHandler playbackHandler;
    final AnimationTrack track;

    AddTrackRunnable(PlaybackHandler playbackHandler, AnimationTrack track) {
        this.playbackHandler = playbackHandler;
        this.track = track;
    }

    @Override
    public void run() {
        playbackHandler.tracks.add(track);
    }
}
