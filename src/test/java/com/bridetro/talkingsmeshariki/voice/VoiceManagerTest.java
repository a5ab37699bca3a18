/*
 * Checks that VoiceManager picks voice_normal when nothing is saved, and that a chosen voice
 * carries over into a new manager built on the same preferences.
 */
package com.bridetro.talkingsmeshariki.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.bridetro.talkingsmeshariki.preferences.PreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VoiceManagerTest {

    @Test
    public void firstVoiceIsTheDefaultAndTheChoicePersists() {
        Context context = RuntimeEnvironment.getApplication();
        VoiceManager voices = new VoiceManager(context, new PreferencesHelper(context));
        assertEquals("voice_normal", voices.getCurrentVoice().getId());

        voices.setCurrentVoice(voices.getVoices().get("voice_high"));

        VoiceManager afterRestart = new VoiceManager(context, new PreferencesHelper(context));
        // assertSame shows that the restored current voice is the very object held in the new
        // manager's voice map, not merely an equal one.
        assertSame(afterRestart.getVoices().get("voice_high"), afterRestart.getCurrentVoice());
    }
}
