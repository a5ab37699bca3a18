/*
 * Checks CheckButton's blinking. While blinking, the button swaps its background between the
 * checked and unchecked drawables every 300 ms; once stopped, it returns to the drawable for its
 * checked state.
 */
package com.bridetro.talkingsmeshariki.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.bridetro.talkingsmeshariki.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CheckButtonTest {

    /**
     * Reads the resource id that the current background drawable was created from, through its
     * Robolectric shadow.
     */
    private static int background(CheckButton button) {
        return shadowOf(button.getBackground()).getCreatedFromResId();
    }

    @Test
    public void theLimitWarningBlinksUntilStoppedThenShowsTheState() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        CheckButton button = new CheckButton(activity);
        activity.setContentView(button);
        button.setChecked(true);

        button.startBlinking();
        shadowOf(Looper.getMainLooper()).idle();
        int first = background(button);
        // Each 300 ms of looper time gives one swap, so two steps lead back to the first drawable.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        int second = background(button);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        assertEquals(R.drawable.btn_track_check, first);
        assertEquals(R.drawable.btn_track_uncheck, second);
        assertEquals(first, background(button));

        button.stopBlinking();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(R.drawable.btn_track_check, background(button));
    }
}
