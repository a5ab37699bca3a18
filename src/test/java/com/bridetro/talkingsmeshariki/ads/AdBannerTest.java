/*
 * Checks AdBanner placed in a container with the banner_container id. The test gives it a click
 * callback that counts calls and a preferences file that the test edits to control whether the
 * banner shows again.
 */
package com.bridetro.talkingsmeshariki.ads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.bridetro.talkingsmeshariki.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AdBannerTest {

    private FrameLayout container;
    private SharedPreferences preferences;
    private int clicks;
    private AdBanner banner;

    @Before
    public void setUp() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        container = new FrameLayout(activity);
        container.setId(R.id.banner_container);
        activity.setContentView(container);
        preferences = activity.getSharedPreferences("ad_test", 0);
        // The callback counts each click, and the expression is true once it has counted.
        banner = new AdBanner(activity, message -> ++clicks > 0, preferences);
    }

    @Test
    public void theBannerSitsInItsContainerAndCountsClicks() {
        assertEquals(1, container.getChildCount());

        container.getChildAt(0).performClick();
        container.getChildAt(0).performClick();

        assertEquals(2, clicks);
    }

    @Test
    public void hiddenOnPauseAndShownAgainOnlyWhileNothingWasBought() {
        banner.hideAd();
        assertEquals(View.GONE, container.getVisibility());

        // While key_purchase_done is not stored, a scheduled refresh leaves the banner hidden even
        // after 5 seconds.
        banner.scheduleRefresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, container.getVisibility());

        // With false stored, the refresh shows the banner only after more than 3 seconds have
        // passed and by 5 seconds.
        preferences.edit().putBoolean("key_purchase_done", false).commit();
        banner.scheduleRefresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, container.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, container.getVisibility());
    }
}
