/*
 * Checks that the Facebook feed offer on the refill screen posts the user's text to the content
 * server's graph host and pays the offer's points once. The server starts with each test instance
 * and stops in tearDown, which also signs out so the token does not carry into other tests. The
 * test taps the offer and fills the feedback dialog. It then drives the held background tasks
 * until the stored coins change.
 */
package com.bridetro.talkingsmeshariki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.bridetro.stubs.server.ContentServer;
import com.bridetro.stubs.server.GraphHost;
import com.bridetro.talkingsmeshariki.coins.CoinOffer;
import com.bridetro.talkingsmeshariki.coins.CoinsStore;
import com.bridetro.talkingsmeshariki.coins.RefillType;
import com.facebook.android.Facebook;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PostForCoinsTest {

    /**
     * Started at construction, since JUnit builds a new instance for each test.
     */
    private final ContentServer server = ContentServer.start();

    @After
    public void tearDown() {
        Facebook.signInForTests(null);
        server.stop();
    }

    private static CoinOffer offerOfType(CoinRefillActivity activity, RefillType type) {
        ListAdapter adapter = ((GridView) activity.findViewById(R.id.refill_product_grid)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((CoinOffer) adapter.getItem(i)).getType() == type) {
                return (CoinOffer) adapter.getItem(i);
            }
        }
        return null;
    }

    @Test
    public void facebookFeedPostPaysTheOfferOnceAndHidesIt() throws Exception {
        AppStart.forgetSingletons();
        // Holds AsyncTasks in AppStart's executor, so the posting runs only inside
        // AppStart.waitFor.
        AppStart.pauseTasks();
        CoinRefillActivity activity = Robolectric.buildActivity(CoinRefillActivity.class, new Intent()).setup().get();
        CoinOffer offer = offerOfType(activity, RefillType.FACEBOOK_FEEDBACK);
        assertNotNull("a Facebook post offer is listed", offer);
        // Read before sign-in and the tap, so the later comparison measures this payment alone.
        int coins = new CoinsStore(activity).getCoins();
        Facebook.signInForTests("token");
        GridView grid = (GridView) activity.findViewById(R.id.refill_product_grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Matched by identity with the offer object found above.
            if (grid.getAdapter().getItem(i) == offer) {
                grid.performItemClick(null, i, i);
            }
        }
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.feedback_input)).setText("Great app");
        input.findViewById(R.id.feedback_submit).performClick();
        // Polls until the stored balance differs. The looper idle that follows runs whatever the
        // result posts back to the activity.
        AppStart.waitFor(10000, () -> new CoinsStore(activity).getCoins() != coins);
        ShadowLooper.idleMainLooper();

        // Only the first post recorded by the graph host is checked.
        GraphHost.Post post = server.getGraph().getPosts().get(0);
        assertEquals("/me/feed", post.path);
        assertEquals("Great app", post.fields.get("message"));
        assertEquals(coins + offer.getPoints(), new CoinsStore(activity).getCoins());
        assertFalse(activity.isFinishing());
        // The offer is gone from the grid and the activity stays open.
        assertEquals(null, offerOfType(activity, RefillType.FACEBOOK_FEEDBACK));
    }
}
