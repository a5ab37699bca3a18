/*
 * Tests the coin refill screen against the running content server: the offer grid, each payment
 * path, and the reaction to a coin update broadcast. Before each test the singletons are cleared
 * and a fresh server is started; the server is stopped after. Helpers read the grid adapter's
 * CoinOffer items, tap an offer by id, read the stored coin string from shared preferences and
 * count coin update broadcasts. This lets the tests check the stored value and the broadcasts, not
 * only the UI.
 */
package com.bridetro.talkingsmeshariki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bridetro.stubs.server.ContentServer;
import com.bridetro.talkingsmeshariki.coins.CoinOffer;
import com.bridetro.talkingsmeshariki.coins.CoinsStore;
import com.bridetro.talkingsmeshariki.inapp.ProductCatalog;

import net.wellevo.lib.BillingService;
import net.wellevo.lib.googleinappv3.GoogleActivitySupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CoinRefillActivityTest {

    /**
     * The activity is expected to redraw on this action (aCoinUpdateRedrawsTheOffers), and
     * coinBroadcasts counts it.
     */
    private static final String COINS_UPDATED = "com.bridetro.talkingsmeshariki.ACTION_COINS_UPDATED";

    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        AppStart.forgetSingletons();
        server = ContentServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static CoinRefillActivity start(Intent intent) {
        return Robolectric.buildActivity(CoinRefillActivity.class, intent).setup().get();
    }

    private static GridView grid(CoinRefillActivity activity) {
        return (GridView) activity.findViewById(R.id.refill_product_grid);
    }

    private static List<String> offerIds(CoinRefillActivity activity) {
        ListAdapter adapter = grid(activity).getAdapter();
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            ids.add(((CoinOffer) adapter.getItem(i)).getId());
        }
        return ids;
    }

    private static void tapOffer(CoinRefillActivity activity, String id) {
        int position = offerIds(activity).indexOf(id);
        // Fails with the offer id in the message rather than clicking position -1.
        assertTrue("offer " + id + " listed", position >= 0);
        grid(activity).performItemClick(null, position, position);
        // The click may post work; idling runs it before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private static String storedCoins(Context context) {
        // Compares the raw stored string, so a change is seen without knowing its format. The
        // value is null when nothing was stored.
        return context.getSharedPreferences("naudu_pakalpojumi", Context.MODE_PRIVATE).getString("naudu_skaists", null);
    }

    private static int coinBroadcasts(CoinRefillActivity activity) {
        int count = 0;
        // Counts every broadcast with this action that the application has sent during the test.
        for (Intent sent : shadowOf(activity.getApplication()).getBroadcastIntents()) {
            if (COINS_UPDATED.equals(sent.getAction())) count++;
        }
        return count;
    }

    @Test
    public void listsTheOffersOfTheResourceArraysWithTheBalance() {
        CoinRefillActivity activity = start(new Intent());

        assertEquals(6, grid(activity).getAdapter().getCount());
        assertTrue(offerIds(activity).contains("offerwall"));
        TextView balance = (TextView) activity.findViewById(R.id.refill_popup_my_shopiki_count);
        // The balance label must show the same number that CoinsStore reads.
        assertEquals(Integer.toString(new CoinsStore(activity).getCoins()), balance.getText().toString());
    }

    @Test
    public void marketFeedbackAsksFirstThenPaysOnceAndHidesTheOffer() {
        CoinRefillActivity activity = start(new Intent());
        String before = storedCoins(activity);

        tapOffer(activity, "market_feedback");
        // Tapping shows dialog 14 and, until the user agrees, changes nothing.
        assertEquals(Integer.valueOf(14), shadowOf(activity).getLastShownDialogId());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // nothing happens before the user agrees
        assertEquals(before, storedCoins(activity));

        dialog.findViewById(R.id.okButton).performClick();
        ShadowLooper.idleMainLooper();

        // Agreeing opens the app's market page, changes the stored coins and takes the offer off
        // the grid.
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + activity.getPackageName(), market.getDataString());
        // Asserts only that the value changed, not by how much.
        assertFalse(before.equals(storedCoins(activity)));
        assertFalse(offerIds(activity).contains("market_feedback"));
    }

    @Test
    public void inAppPurchaseEndsUnpaidTellsTheUserAndGrantsNothing() {
        CoinRefillActivity activity = start(new Intent());
        String before = storedCoins(activity);

        tapOffer(activity, "coins_500");
        // The purchase request goes out as an activity for result aimed at GoogleActivitySupport.
        // Creating that activity runs the purchase flow.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(GoogleActivitySupport.class.getName(), request.getComponent().getClassName());
        Robolectric.buildActivity(GoogleActivitySupport.class, request).create();
        ShadowLooper.idleMainLooper();
        // the Play stand-in sells nothing: the purchase ends cancelled
        List<Intent> started = shadowOf(activity.getApplication()).getAllStartedServices();
        // The last started service intent carries the outcome. Starting BillingService with it
        // plays the delivery step.
        Intent event = started.get(started.size() - 1);
        assertEquals("ACTION_CANCELLED", event.getAction());
        Robolectric.buildService(BillingService.class, event).create().startCommand(0, 1);

        assertEquals(activity.getString(R.string.yadengi_error), ShadowToast.getTextOfLatestToast());
        assertEquals(before, storedCoins(activity));
        // No coin broadcast is sent, and the offer stays listed.
        assertEquals(0, coinBroadcasts(activity));
        assertTrue(offerIds(activity).contains("coins_500"));
    }

    @Test
    public void inAppPurchaseWithoutInternetTellsTheUser() {
        CoinRefillActivity activity = start(new Intent());
        // Every network is marked disconnected, so no connectivity check finds one.
        for (NetworkInfo network : ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
            shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }

        tapOffer(activity, "coins_500");

        // No purchase activity is started; the error toast is the only effect.
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(activity.getString(R.string.yadengi_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backBuysTheProductThatSentTheUserHere() {
        ProductCatalog catalog = ProductCatalog.getInstance(RuntimeEnvironment.getApplication());
        // The extra names the product the refill was opened for. Pressing back with it set must
        // buy utensil_hat and finish the activity.
        Intent intent = new Intent().putExtra("extra_product_id", "utensil_hat");
        ActivityController<CoinRefillActivity> controller =
                Robolectric.buildActivity(CoinRefillActivity.class, intent).setup();
        assertFalse(catalog.isPurchased(catalog.getProductById("utensil_hat")));

        controller.get().onBackPressed();

        assertTrue(catalog.isPurchased(catalog.getProductById("utensil_hat")));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void aCoinUpdateRedrawsTheOffers() {
        CoinRefillActivity activity = start(new Intent());
        ListAdapter before = grid(activity).getAdapter();

        activity.sendBroadcast(new Intent(COINS_UPDATED));
        ShadowLooper.idleMainLooper();

        // A new adapter instance, not a refreshed one, shows that the grid was rebuilt.
        assertFalse(before == grid(activity).getAdapter());
    }
}
