/*
 * Process-wide pool of short sounds, loaded from files and played by file name through a SoundPool
 * limited to one stream. addSound loads a file and records its sound id under the file's name,
 * play looks that name up and starts it at the music stream's current volume, and removeSound
 * unloads it. The Context from the first getInstance call supplies the AudioManager.
 */
package com.bridetro.talkingsmeshariki.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.bridetro.talkingsmeshariki.utils.Logger;

import java.io.File;
import java.util.HashMap;

public class SoundManager {

  private static final String TAG = SoundManager.class.getSimpleName();

  private final SoundPool soundPool;
  private final AudioManager audioManager;
  private final HashMap<String, Integer> sounds = new HashMap<String, Integer>();
  private int currentSoundId;
  /** Id of the sound stream playing now */
  private int streamId = -1;

  private static SoundManager instance;

  private SoundManager(Context context) {
    // With maxStreams at 1, playing a new sound can cut off the one already playing.
    soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
    audioManager = (AudioManager) context
        .getSystemService(Context.AUDIO_SERVICE);
  }

  public static SoundManager getInstance(Context context) {
    if (instance == null) {
      synchronized (SoundManager.class) {
        if (instance == null) {
          instance = new SoundManager(context);
        }
      }
    }
    return instance;
  }

  public void play(String soundName) {
    if (audioManager == null) {
      Logger.warn(TAG, "audio manager not initialized");
    }

    if (!sounds.containsKey(soundName)) {
      Logger.warnFormatted(TAG, "%s sound not found", soundName);
      return;
    }

    currentSoundId = sounds.get(soundName);
    // The volume is the music stream's level as a fraction of its maximum, e.g. level 7 of 15
    // gives about 0.47. It is used for both channels at priority 1, with no loop and normal rate.
    float streamVolume = (float) audioManager
        .getStreamVolume(AudioManager.STREAM_MUSIC)
        / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    streamId = soundPool.play(currentSoundId, streamVolume, streamVolume, 1, 0,
        1f);
    Logger.infoFormatted(TAG, "playing sound %s (%d)", soundName,
        currentSoundId);
  }

  public void stop() {
    // streamId is -1 before any play and after a stop, so repeated stops do nothing.
    if (streamId != -1) {
      soundPool.stop(streamId);
      streamId = -1;
    }
  }

  public void pause() {
    soundPool.autoPause();
  }

  public void resume() {
    soundPool.autoResume();
  }

  public boolean addSound(File file) {
    if (!file.exists()) {
      Logger.warnFormatted(TAG, "addSound: %s does NOT exist", file.getName());
      return false;
    }

    // Sounds are keyed by file name alone, so a second file with the same name in another folder
    // is not loaded and false is returned.
    if (!sounds.containsKey(file.getName())) {
      int soundId = soundPool.load(file.getAbsolutePath(), 1);
      Logger.infoFormatted(TAG, "Adding sound sound [%s] (%d)",
          file.getAbsolutePath(), soundId);
      sounds.put(file.getName(), soundId);
      return true;
    }

    return false;
  }

  public void removeSound(File file) {
    String fileName = file.getName();
    Logger.verboseFormatted(TAG, "unload: %s", fileName);

    if (!sounds.containsKey(fileName)) {
      Logger.warnFormatted(TAG, "unload: unknown file %s. No need to unload",
          fileName);
      return;
    }

    int soundId = sounds.get(fileName);
    sounds.remove(fileName);
    soundPool.unload(soundId);
  }

  public boolean hasSound(String soundName) {
    return sounds.containsKey(soundName);
  }

}
