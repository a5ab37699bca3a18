/*
 * Drives a coin purchase end to end. PurchaseManager starts GoogleActivitySupport, which asks the
 * SellingStore installed through b.setServiceForTest for a buy intent. The test then feeds back a
 * purchase result and waits for the activity's worker threads. Robolectric only records started
 * services, so the BillingService intents are collected and delivered by hand, one by one. This
 * lets the tests check the stored coins, the COINS_UPDATED broadcast, the consumed token and the
 * transaction storage after each step. Whether the billing server answers confirmed is set per
 * test through BillingServer.confirmForTest.
 */
package net.wellevo.lib.googleinappv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.a.a.a.a;
import com.a.a.a.b;
import com.bridetro.stubs.server.BillingServer;
import com.bridetro.stubs.server.ContentServer;
import com.bridetro.talkingsmeshariki.inapp.ProductCatalog;
import com.bridetro.talkingsmeshariki.inapp.PurchaseManager;

import net.wellevo.lib.BillingService;
import net.wellevo.lib.transactionstorage.TransactionStorageDbAdapter;
import net.wellevo.lib.transactionstorage.TransactionStorageSQLHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoogleActivitySupportTest {

    /**
     * Counted among the app's sent broadcasts; one broadcast is expected for each grant of coins.
     */
    private static final String COINS_UPDATED = "com.bridetro.talkingsmeshariki.ACTION_COINS_UPDATED";

    /** The store as the test sets it: it sells what it is asked for and remembers what it consumed. */
    static class SellingStore implements a {
        final Context context;
        String sku;
        String payload;
        String consumedToken;

        SellingStore(Context context) {
            this.context = context;
        }

        @Override
        public Bundle a(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            this.sku = sku;
            this.payload = developerPayload;
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 0);
            // FLAG_IMMUTABLE is needed because newer Android versions reject a PendingIntent that
            // declares no mutability flag.
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
            return bundle;
        }

        @Override
        public Bundle a(int apiVersion, String packageName, String type, String continuationToken) {
            return null;
        }

        @Override
        public int b(int apiVersion, String packageName, String purchaseToken) {
            // Only the last consumed token is kept; it stays null when nothing was consumed.
            consumedToken = purchaseToken;
            return 0;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    private Application app;
    private ContentServer server;
    private TransactionStorageDbAdapter storage;

    @Before
    public void setUp() throws Exception {
        // Nulls the static singletons so each test builds fresh ones bound to this test's
        // Application instead of reusing ones from an earlier test.
        for (Class<?> owner : new Class<?>[] {ProductCatalog.class, PurchaseManager.class}) {
            Field instance = owner.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        server = ContentServer.start();
        // opened before the purchase's background sync first opens it
        storage = new TransactionStorageDbAdapter(app);
    }

    @After
    public void tearDown() {
        // Restores the default service, which answers billing unavailable, so this store cannot
        // leak into other tests.
        b.setServiceForTest(null);
        server.stop();
        new TransactionStorageSQLHelper(app).close();
    }

    /** Buys the 500 coins offer as RefillManager does and opens the store screen the request starts. */
    private GoogleActivitySupport startPurchase() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // The last argument is the developer payload that sell expects the store to receive. The
        // caller activity captures the startActivityForResult that follows.
        PurchaseManager.getInstance(app).purchaseInApp("coins_500", null, "refill#500", caller);
        Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
        assertEquals(GoogleActivitySupport.class.getName(), request.getComponent().getClassName());
        GoogleActivitySupport support = Robolectric.buildActivity(GoogleActivitySupport.class, request).create().get();
        // Runs whatever the activity posted to the main looper during create, which includes the
        // buy-intent request to the store.
        shadowOf(Looper.getMainLooper()).idle();
        return support;
    }

    private List<Intent> billingEvents() {
        List<Intent> events = new ArrayList<>();
        // Keeps only explicit intents aimed at BillingService, in the order they were started;
        // intents with no component are skipped.
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (intent.getComponent() != null && BillingService.class.getName().equals(intent.getComponent().getClassName())) {
                events.add(intent);
            }
        }
        return events;
    }

    private void deliver(List<Intent> events) {
        for (Intent event : events) {
            // Creates a fresh service for each intent and runs one start command, mimicking what
            // the system would do.
            Robolectric.buildService(BillingService.class, event).create().startCommand(0, 1);
        }
    }

    private int broadcasts(String action) {
        int count = 0;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(sent.getAction())) count++;
        }
        return count;
    }

    private String storedCoins() {
        // Compared as a raw string before and after, not parsed; it is null when nothing was ever
        // written.
        return app.getSharedPreferences("naudu_pakalpojumi", Context.MODE_PRIVATE).getString("naudu_skaists", null);
    }

    /** The store sells the coins and returns the purchase; the billing server confirms it only when told to. */
    private List<Intent> sell(SellingStore store, boolean confirmed) throws Exception {
        b.setServiceForTest(store);
        GoogleActivitySupport support = startPurchase();
        assertEquals("coins_500", store.sku);
        assertEquals("refill#500", store.payload);

        JSONObject purchase = new JSONObject().put("orderId", "GPA.1").put("productId", store.sku)
                .put("purchaseToken", "token-1").put("developerPayload", store.payload);
        Intent result = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchase.toString()).putExtra("INAPP_DATA_SIGNATURE", "signature");
        if (confirmed) {
            // Must happen before onActivityResult, because the payment-status check for event id
            // GPA.1 may run right away on the worker thread.
            BillingServer.confirmForTest("GPA.1");
        }
        // Request code 1001 and RESULT_OK, with the purchase JSON and its signature, form the
        // answer the store screen would return.
        support.onActivityResult(1001, Activity.RESULT_OK, result);

        // the result is processed on the activity's worker thread
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            long deadline = System.currentTimeMillis() + 10000;
            while (thread.getClass().getName().startsWith(GoogleActivitySupport.class.getName() + "$")
                    && thread.isAlive() && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                thread.join(20);
            }
        }
        return billingEvents();
    }

    @Test
    public void aSaleConfirmedByTheServerGrantsTheCoinsOnce() throws Exception {
        SellingStore store = new SellingStore(app);
        List<Intent> events = sell(store, true);

        assertEquals(2, events.size());
        assertEquals("wellevo.MONEY_CHARGED", events.get(0).getAction());
        assertEquals("wellevo.PURCHASE_CONFIRMED", events.get(1).getAction());
        String coins = storedCoins();
        // The charge alone must not change the coins; only the confirmation that follows grants
        // them.
        deliver(events.subList(0, 1));
        assertEquals(coins, storedCoins());
        deliver(events.subList(1, 2));
        assertNotEquals(coins, storedCoins());
        assertEquals(1, broadcasts(COINS_UPDATED));

        // Lets the consume call posted after the grant run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("token-1", store.consumedToken);
        // stored, and not left among the lost confirmations
        assertNotNull(storage.findByTransactionId("GPA.1"));
        assertTrue(storage.getTransactions(false, true).isEmpty());
    }

    @Test
    public void aChargeTheServerDidNotConfirmGrantsNothing() throws Exception {
        SellingStore store = new SellingStore(app);
        List<Intent> events = sell(store, false);
        String coins = storedCoins();

        // With no confirmation from the server, only the charge event is sent.
        assertEquals(1, events.size());
        assertEquals("wellevo.MONEY_CHARGED", events.get(0).getAction());
        deliver(events);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(coins, storedCoins());
        assertEquals(0, broadcasts(COINS_UPDATED));
        assertEquals(null, store.consumedToken);
        assertTrue(storage.getTransactions(false, true).isEmpty());
    }
}
