/*
 * Receives label changes. PlaybackHandler.updateLabel reads both label sets and calls
 * onTrackChanged.
 */
package com.bridetro.talkingsmeshariki.animation;

import java.util.Set;

public interface AnimationTrack {
    public Set<String> getLabels(boolean enter);
    public void onTrackChanged();
}
