/*
 * Plays a list of animation codes one after another, three seconds apart, on the thread that
 * called start. Each step removes the head of a copied list. Every code except the last is spoken
 * with freeze; the last is queued as speech and marks the sequence finished.
 */
package com.bridetro.talkingsmeshariki.layers.menu;

import android.os.Handler;

import com.bridetro.talkingsmeshariki.animation.PlaybackHandler;
import com.bridetro.talkingsmeshariki.utils.Logger;

import java.util.LinkedList;
import java.util.List;

public class AnimationSequence implements MenuCallback {
    LinkedList<String> animationCodes;
    private Handler handler;
    private Runnable advance;
    private PlaybackHandler engine;
    private boolean finished;
    static final String TAG;

    static {
        TAG = AnimationSequence.class.getSimpleName();
    }

    public AnimationSequence(PlaybackHandler manager, List<String> list) {
        super();
        this.advance = new AdvanceRunnable(this);
        if (manager == null) {
            throw new IllegalArgumentException("animationEngine null");
        }
        this.engine = manager;
        if (list == null || list.size() == 0) {
            throw new IllegalArgumentException("animationCodes can\'t be null or empty");
        }
        // Copied so that removing from the front does not change the caller's list.
        this.animationCodes = new LinkedList(list);
    }

    @Override
    public void start() {
        Logger.verbose(TAG, "start");
        // A Handler binds to the calling thread's Looper, so start must run on a thread that has
        // one.
        this.handler = new Handler();
        this.launchNextAnimation();
    }

    @Override
    public boolean hasAnimation(String animationCode) {
        return this.animationCodes.contains(animationCode);
    }

    final void launchNextAnimation() {
        // Example with three codes: the first plays at once and the second after 3000 ms. The
        // third is queued 3000 ms after that and sets finished.
        if (this.animationCodes.size() == 1) {
            Logger.verbose(TAG, "launchNextAnimation: this is last animation in sequence");
            this.engine.queueSpeech(this.animationCodes.removeFirst());
            this.finished = true;
        } else {
            this.engine.speakWithFreeze(this.animationCodes.removeFirst(), true);
            this.handler.postDelayed(this.advance, 3000);
        }
    }

    @Override
    public boolean isFinished() {
        return this.finished;
    }

    @Override
    public void finish() {
        Logger.verbose(TAG, "finish");
        // Cancels a pending step. The handler exists only after start, so start must come first.
        this.handler.removeCallbacks(this.advance);
    }
}
