/*
 * Plays one audio Uri at a time through a single reused MediaPlayer, tracking a PlayStatus and
 * passing each update, with the current Uri string, to an optional PlayerListener. play resets the
 * player, sets the source and prepares asynchronously. onPrepared then requests music-stream audio
 * focus and starts playback, while completion, errors and focus changes move the status on. Focus
 * is abandoned whenever playback stops from a status other than STOPPED. After release the
 * MediaPlayer cannot be used again.
 */
package com.bridetro.talkingsmeshariki.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.bridetro.talkingsmeshariki.utils.Logger;

public class MusicPlayer implements AudioManager.OnAudioFocusChangeListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
    MediaPlayer.OnPreparedListener {

  private static final String TAG = MusicPlayer.class.getSimpleName();

  private Context context;
  private PlayStatus status;
  private MediaPlayer mediaPlayer;
  private String currentName;
  private AudioManager audioManager;
  private PlayerListener listener;

  public MusicPlayer(Context context) {
    this.status = PlayStatus.STATUS_STOPPED;
    this.context = context.getApplicationContext();
    mediaPlayer = new MediaPlayer();
    mediaPlayer.setOnPreparedListener(this);
    mediaPlayer.setOnErrorListener(this);
    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    mediaPlayer.setOnCompletionListener(this);
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    Logger.verbose(TAG, "onCompletion");
    // The end of a track is handled like a stop: the player is reset, focus is abandoned and the
    // listener is told STOPPED.
    stopPlayback();
  }

  private AudioManager getAudioManager() {
    if (audioManager == null) {
      audioManager = (AudioManager) context
          .getSystemService(Context.AUDIO_SERVICE);
    }
    return audioManager;
  }

  public void release() {
    stopPlayback();
    mediaPlayer.release();
    Logger.debug(TAG, "MediaPlayerService destroy()");
  }

  public void play(Uri song) {
    try {
      // Resetting first is required because setDataSource only works on an idle MediaPlayer. A
      // failure here is logged and the new source is still tried.
      stopPlayback();
    } catch (Exception e) {
      Logger.warnThrowable(TAG, "start: ", e);
    }

    try {
      currentName = song.toString();
      mediaPlayer.setDataSource(context, song);
      Logger.debugFormatted(TAG, "preparing to play %s", currentName);

      // Prepare player to play on background thread.
      mediaPlayer.prepareAsync();
    } catch (Exception e) {
      Logger.warnThrowable(TAG, "start: ", e);
      // Any failure in setDataSource or prepareAsync resets the player and reports STATUS_ERROR.
      handlePrepareError();
    }
  }

  private void handlePrepareError() {
    Logger.warn(TAG, "error occured while preparing");
    mediaPlayer.reset();
    status = PlayStatus.STATUS_ERROR;
    notifyListener();
  }

  /**
   * Every path that ends playback goes through here. reset returns the player to idle whether or
   * not it was playing, but focus and the listener are only touched when the status was not
   * already STOPPED, so repeated stops notify once.
   */
  private void stopPlayback() {
    if (mediaPlayer.isPlaying()) {
      mediaPlayer.stop();
      Logger.debug(TAG, "player stopped");
    } else {
      Logger.warn(TAG, "player is not playing");
    }

    mediaPlayer.reset();

    if (status != PlayStatus.STATUS_STOPPED) {
      getAudioManager().abandonAudioFocus(this);
      status = PlayStatus.STATUS_STOPPED;
      notifyListener();
    }
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    Logger.debug(TAG, "successfully prepared, starting to play");

    // Playback starts even if focus is not granted, because the result is only logged.
    int result = getAudioManager().requestAudioFocus(this,
        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    Logger.infoFormatted(TAG, "audio focus request result: %d", result);

    mp.start();

    status = PlayStatus.STATUS_PLAYING;
    notifyListener();
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    Logger.warnFormatted(TAG, "error: %d, %d", what, extra);

    // Returning false makes MediaPlayer go on to call onCompletion, so this ERROR report is
    // followed by a reset and a STOPPED report.
    status = PlayStatus.STATUS_ERROR;
    notifyListener();

    // return true if the method handled the error
    // false if it didn't or if it is not possible to recover
    return false;
  }

  public void setListener(PlayerListener listener) {
    this.listener = listener;
  }

  private void notifyListener() {
    if (listener != null) {
      listener.onStatusChanged(status, currentName);
    }
  }

  @Override
  public void onAudioFocusChange(int audioFocusChange) {
    Logger.infoFormatted(TAG, "onAudioFocusChange: %d", audioFocusChange);
    // Gaining focus calls start, and losing it pauses only while the status is PLAYING. An
    // IllegalStateException from a player in the wrong state is just logged, and other focus codes
    // such as ducking are ignored.
    switch (audioFocusChange) {
    case (AudioManager.AUDIOFOCUS_GAIN):
    case (AudioManager.AUDIOFOCUS_GAIN_TRANSIENT): {
      // resume playback.
      try {
        mediaPlayer.start();
        Logger.debug(TAG, "audio focus gained, resuming playback");
      } catch (IllegalStateException e) {
        Logger.warn(TAG,
            "trying to resume playback but it wasn't paused");
      }
      break;
    }
    case (AudioManager.AUDIOFOCUS_LOSS):
    case (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT): {
      // pause playback.
      try {
        if (status == PlayStatus.STATUS_PLAYING && mediaPlayer.isPlaying()) {
          mediaPlayer.pause();
          Logger.debug(TAG, "audio focus lost, stopping playback");
        }
      } catch (IllegalStateException e) {
        Logger.warn(TAG, "trying to pause playback but it wasn't playing");
      }
      break;
    }
    default:
      break;
    }
  }

  /**
   * This reads the tracked status, not MediaPlayer.isPlaying, so it stays true while paused by a
   * focus loss.
   */
  public boolean isPlaying() {
    return status == PlayStatus.STATUS_PLAYING;
  }

}
