/*
 * Checks, under Robolectric, how RefillManager credits coins from offer-wall points and from a
 * pending YouTube reward, and when it leaves them alone. Each credit must change the stored coin
 * value and reach the listener, while a zero amount or an unstarted reward must change nothing.
 * Coins are compared as the raw string stored under "naudu_skaists", so the tests see only whether
 * the balance changed, not by how much. Each credit is checked after the main looper is idled, so
 * that anything the manager posts there has run.
 */
package com.bridetro.talkingsmeshariki.coins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import com.bridetro.talkingsmeshariki.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RefillManagerTest {

    private Activity activity;
    private RefillManager manager;
    /**
     * Every offer handed to the listener, in order; its size shows whether a reward was announced
     * once or more.
     */
    private final List<CoinOffer> refills = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
        manager = new RefillManager(activity, new CoinsStore(activity));
        // The listener is set before any test call, so no credit made by the tests goes
        // unrecorded.
        manager.setListener(refills::add);
    }

    private String storedCoins() {
        // Returns the stored string without decoding it; the tests only compare it for equality.
        return activity.getSharedPreferences("naudu_pakalpojumi", Context.MODE_PRIVATE).getString("naudu_skaists", null);
    }

    private List<String> available() {
        List<String> ids = new ArrayList<>();
        for (CoinOffer offer : manager.getAvailableRefillMethods()) ids.add(offer.getId());
        return ids;
    }

    @Test
    public void offerWallPointsAreCreditedAndAnnounced() {
        String before = storedCoins();
        // A zero amount must leave the stored coins untouched and announce nothing.
        manager.getUpdatePoints("points", 0);
        assertEquals(before, storedCoins());
        assertTrue(refills.isEmpty());

        manager.getUpdatePoints("points", 7);
        ShadowLooper.idleMainLooper();

        assertFalse(before.equals(storedCoins()));
        assertEquals("offerwall", refills.get(0).getId());
        TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        assertEquals("+ " + activity.getString(R.string.toast_refilled_x_coins, 7), toast.getText().toString());
    }

    @Test
    public void aPendingYoutubeRewardIsPaidOnceAndTheOfferLeavesTheList() {
        CoinOffer youtube = manager.getRefillMethod("youtube");
        String before = storedCoins();
        // Before refillWith the offer is not pending, so this call must pay nothing.
        manager.onPendingRefill(youtube);
        assertEquals("nothing pending yet", before, storedCoins());

        // refillWith marks the offer completed, yet it must stay in the available list until the
        // pending reward is paid.
        manager.refillWith(youtube);
        assertTrue(manager.isCompleted("youtube"));
        assertTrue(available().contains("youtube"));
        manager.onPendingRefill(youtube);
        ShadowLooper.idleMainLooper();
        String paid = storedCoins();

        assertFalse(before.equals(paid));
        assertEquals(youtube, refills.get(0));
        assertFalse(available().contains("youtube"));
        // A further pending call after payment must neither credit again nor notify the listener
        // again.
        manager.onPendingRefill(youtube);
        assertEquals(paid, storedCoins());
        assertEquals(1, refills.size());
    }
}
