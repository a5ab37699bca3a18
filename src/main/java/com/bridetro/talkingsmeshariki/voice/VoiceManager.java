package com.bridetro.talkingsmeshariki.voice;

import android.content.Context;
import android.content.res.Resources;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.preferences.PreferencesHelper;
import com.bridetro.talkingsmeshariki.utils.Logger;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Voices come from index-aligned resource arrays; the first one is the default. The chosen voice
 * is kept in the app's preferences.
 */
public class VoiceManager {

  private static final String TAG = VoiceManager.class.getSimpleName();
  private static final String KEY_CURRENT_VOICE = "key_current_voice";

  private final Map<String, Voice> voicesById = new LinkedHashMap<String, Voice>();
  private final Voice defaultVoice;
  private final PreferencesHelper settings;

  public VoiceManager(Context context, PreferencesHelper settings) {
    this.settings = settings;
    final Resources resources = context.getResources();
    final String[] ids = resources.getStringArray(R.array.voice_ids);
    final String[] pitches = resources.getStringArray(R.array.voice_pitches);
    final String[] rates = resources.getStringArray(R.array.voice_rates);
    final String[] tempos = resources.getStringArray(R.array.voice_tempos);
    final String[] levels = resources.getStringArray(R.array.voice_level_magnifiers);
    for (int i = 0; i < ids.length; i++) {
      voicesById.put(ids[i], new Voice(ids[i], Integer.parseInt(pitches[i]), Integer.parseInt(rates[i]),
          Integer.parseInt(tempos[i]), Double.parseDouble(levels[i])));
    }
    defaultVoice = voicesById.get(ids[0]);
  }

  public Map<String, Voice> getVoices() {
    return voicesById;
  }

  /**
   * The saved voice, or the default one when none was saved or the saved id is unknown.
   */
  public Voice getCurrentVoice() {
    Voice voice = voicesById.get(settings.getPreferences().getString(KEY_CURRENT_VOICE, null));
    return voice == null ? defaultVoice : voice;
  }

  public void setCurrentVoice(Voice voice) {
    Logger.verboseFormatted(TAG, "setCurrentVoice: %s", voice.getId());
    settings.getPreferences().edit().putString(KEY_CURRENT_VOICE, voice.getId()).commit();
  }
}
