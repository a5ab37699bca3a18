/*
 * Plays a sound file from the app's external sounds directory while the engine repeats a dance of
 * animation codes, then plays the last code as a closing animation. start launches the player. The
 * first playing status adds this object as an engine track and repeats every code but the last,
 * and a stop or error after that queues the last code. When the engine reports a track change
 * while the sound is still playing, the sequence finishes early: it removes its track and releases
 * the player.
 */
package com.bridetro.talkingsmeshariki.layers.menu;

import android.content.Context;
import android.net.Uri;

import com.bridetro.talkingsmeshariki.animation.AnimationTrack;
import com.bridetro.talkingsmeshariki.animation.PlaybackHandler;
import com.bridetro.talkingsmeshariki.utils.Logger;
import com.bridetro.talkingsmeshariki.sound.MusicPlayer;
import com.bridetro.talkingsmeshariki.sound.PlayStatus;
import com.bridetro.talkingsmeshariki.sound.PlayerListener;
import com.bridetro.talkingsmeshariki.sound.SoundManager;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class SoundSequence implements MenuCallback, AnimationTrack, PlayerListener {
    private PlaybackHandler engine;
    private Uri soundUri;
    private boolean started;
    private boolean animationEnded;
    private boolean destroyed;
    private Set<String> codeSet;
    private MusicPlayer player;
    private static final String TAG;
    private LinkedList<String> animationCodes;
    private File soundFile;

    static {
        TAG = SoundSequence.class.getSimpleName();
    }

    public SoundSequence(Context context, PlaybackHandler animationEngine, List<String> codes, String soundName) {
        super();
        this.animationEnded = false;
        this.player = new MusicPlayer(context);
        // The name is resolved inside the app's external sounds directory and must name an
        // existing regular file. Otherwise construction fails before the engine and codes are
        // checked.
        File soundsDir = context.getExternalFilesDir("sounds");
        this.soundFile = new File(soundsDir, soundName);
        if (!this.soundFile.exists() || !soundFile.isFile()) {
            throw new IllegalArgumentException(String.format("%s does not exist or NOT a file", soundName));
        }
        this.soundUri = Uri.parse("file://" + this.soundFile.getAbsolutePath());

        if (animationEngine == null) {
            throw new IllegalArgumentException("animationEngine can\'t be null");
        }
        this.engine = animationEngine;
        if (codes == null || codes.isEmpty()) {
            throw new IllegalArgumentException("animationCodes can\'t be null or empty");
        }
        // The list keeps the order for the dance, and the set serves getLabels.
        this.animationCodes = new LinkedList(codes);
        this.codeSet = new HashSet(codes);

        SoundManager.getInstance(context).addSound(this.soundFile);
    }

    @Override
    public boolean isFinished() {
        // Finished only after playback has started and the player has stopped playing.
        return !this.player.isPlaying() && this.started;
    }

    @Override
    public void finish() {
        Logger.verbose(SoundSequence.TAG, "finish");
        this.engine.removeTrack(this);
        destroy();
    }

    @Override
    public void start() {
        Logger.verbose(SoundSequence.TAG, "start");
        this.player.setListener(this);
        this.player.play(this.soundUri);
        // Reset here so that the first playing status, not this call, marks the sequence started
        // and starts the dance.
        this.started = false;
    }

    @Override
    public boolean hasAnimation(String animationCode) {
        return this.animationCodes.contains(animationCode);
    }

    @Override
    public Set<String> getLabels(boolean includeSpeech) {
        // Returns the codes only when speech is excluded, and null otherwise.
        return !includeSpeech ? this.codeSet : null;
    }

    @Override
    public void onTrackChanged() {
        Logger.verbose(SoundSequence.TAG, "onAnimationStart");
        // Marks the dance as ended, so a later stop status does not queue the closing animation.
        this.animationEnded = true;
        if (!this.isFinished()) {
            this.finish();
        }
    }

    @Override
    public void onStatusChanged(PlayStatus status, String url) {
        Logger.verboseFormatted(SoundSequence.TAG, "onPlaybackStatus: status=%s, url=%s", status, url);
        if (status == PlayStatus.STATUS_PLAYING) {
            if (this.started) {
                Logger.verbose(SoundSequence.TAG, "onPlaybackStatus: already playing");
            } else {
                this.startDanceAnimation();
                this.started = true;
            }
        } else if (status != PlayStatus.STATUS_ERROR) {
            // A stop counts only after playback began and before the engine changed track.
            // Statuses other than playing, stopped and error do nothing.
            if (status == PlayStatus.STATUS_STOPPED && !this.animationEnded && this.started) {
                this.playLastDanceAnimations();
            }
        } else if (this.started) {
            this.playLastDanceAnimations();
        }
    }

    // repeats all but the last animation while the sound is playing
    private void startDanceAnimation() {
        Logger.verbose(SoundSequence.TAG, "startDanceAnimation");
        // Example: codes a, b, c repeat as a, b while the sound plays, and c is kept for
        // playLastDanceAnimations. With one code the repeated list is empty.
        LinkedList animationCodes = new LinkedList(this.animationCodes);
        animationCodes.removeLast();
        this.engine.addTrack(this);
        this.engine.interruptAndRepeat(animationCodes);
    }


    private void playLastDanceAnimations() {
        Logger.verbose(SoundSequence.TAG, "playLastDanceAnimations");
        String animationCode = this.animationCodes.getLast();
        this.engine.queueSpeech(animationCode);
    }

    public String getSoundPath() {
        return this.soundFile.getAbsolutePath();
    }

    public void destroy() {
        Logger.verbose(SoundSequence.TAG, "destroy");
        // Guarded so that repeated finish or destroy calls release the player only once.
        if (!this.destroyed) {
            this.destroyed = true;
            this.player.release();
        }
    }
}
