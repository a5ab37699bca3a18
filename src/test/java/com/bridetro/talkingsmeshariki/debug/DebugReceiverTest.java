/*
 * Checks that a reset-offers broadcast clears the stored offer states only when the application is
 * flagged as debuggable. Each test seeds one offer as pending in the "OWM_test" encrypted
 * preferences, runs Application.onCreate again, sends the broadcast, and reads the state back
 * through a new OfferwallManager.
 */
package com.bridetro.talkingsmeshariki.debug;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import com.bridetro.talkingsmeshariki.offerwall.OfferState;
import com.bridetro.talkingsmeshariki.offerwall.OfferwallManager;
import com.bridetro.talkingsmeshariki.offerwall.OfferwallStorage;
import com.bridetro.talkingsmeshariki.preferences.EncryptedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DebugReceiverTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // commit rather than apply, so the value is written before the test reads it back.
        new EncryptedPreferences(app, "OWM_test").edit().putString("com.example.offer.one", "pending").commit();
    }

    private OfferState resetOffersAfterStart() {
        app.onCreate();
        app.sendBroadcast(new Intent("com.bridetro.talkingsmeshariki.debug.ACTION_RESET_OFFERS"));
        // Idling the main looper delivers the broadcast before the state is read.
        shadowOf(Looper.getMainLooper()).idle();
        return new OfferwallManager(app, new OfferwallStorage(app)).getState("com.example.offer.one");
    }

    @Test
    public void inADebuggableBuildTheResetBroadcastClearsTheOfferStates() {
        // The flag is set before onCreate runs inside resetOffersAfterStart, so startup already
        // sees a debuggable build.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertEquals(OfferState.NONE, resetOffersAfterStart());
    }

    @Test
    public void aReleaseBuildIgnoresTheResetBroadcast() {
        assertEquals(OfferState.PENDING, resetOffersAfterStart());
    }
}
