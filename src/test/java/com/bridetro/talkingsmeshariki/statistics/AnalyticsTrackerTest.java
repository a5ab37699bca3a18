/*
 * Tests AnalyticsTracker by checking the strings collected in bf.handed after each action, idling
 * the main looper first so queued work has run. setUp resets the tracker singleton by reflection
 * and empties bf.handed, because both are static and would otherwise carry over between tests.
 */
package com.bridetro.talkingsmeshariki.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.bridetro.talkingsmeshariki.preferences.PreferencesHelper;
import com.google.analytics.tracking.android.bf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.math.BigDecimal;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the tracker of an earlier test holds that test's application
        Field instance = AnalyticsTracker.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Setting the static instance field to null makes getInstance build a new tracker for the
        // current application.
        instance.set(null, null);
        bf.handed.clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theInstallReferrerIsSavedAndBecomesTheCampaignWhenTheAppStarts() {
        // The referrer reaches its receiver only once the looper is idled; the result is then read
        // back through PreferencesHelper.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=shop"));
        idle();
        assertEquals("utm_source=shop", new PreferencesHelper(app).getReferrerString());

        // Calling onCreate again acts as an app start, which must turn the saved referrer into the
        // campaign and log the Open_App event.
        app.onCreate();
        idle();

        assertTrue(bf.handed.toString(), bf.handed.contains("appName " + app.getPackageName()));
        assertTrue(bf.handed.contains("campaign utm_source=shop"));
        assertTrue(bf.handed.contains("event System|Open_App|Open_App|0"));
    }

    @Test
    public void viewsEventsPurchasesPushTapsAndTransactionsAreHandedOn() {
        AnalyticsTracker tracker = AnalyticsTracker.getInstance(app);
        tracker.start();
        tracker.trackView("Store");
        // A successful purchase logs its price as the event value, while a failed one logs No
        // money with a value of 0.
        tracker.trackPurchase("hat", 25, true);
        tracker.trackPurchase("hat", 0, false);
        tracker.trackPushTap("news");
        tracker.logTransaction("Google Play", new BigDecimal("0.99"), "cartoon7", "Cartoon", "Cartoons", new BigDecimal("0.3"));
        idle();

        assertTrue(bf.handed.toString(), bf.handed.contains("view Store"));
        assertTrue(bf.handed.contains("event Game store|Buy: hat|Success|25"));
        assertTrue(bf.handed.contains("event Game store|Buy: hat|No money|0"));
        assertTrue(bf.handed.contains("event Push|tap|Push_tap: news|0"));
        // The transaction is taken from the last entry, so logTransaction must stay the final call
        // before idle. Its id is cartoon7_ followed by digits; 0.99 becomes 990000, 0.297 becomes
        // 297000 and 0.693 becomes 693000.
        String transaction = bf.handed.get(bf.handed.size() - 1);
        // micro units: total 0.99, tax 30% of it, the item at the net price
        assertTrue(transaction, transaction.matches(
                "transaction cartoon7_\\d+\\|Google Play\\|990000\\|297000\\|0\\|USD\\|\\[cartoon7\\|Cartoon\\|693000\\|1\\|Cartoons\\]"));
    }
}
