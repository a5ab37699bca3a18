/*
 * Runs the monetization startup against the local HTTP server that ContentServer.start brings up
 * and polls until the tariff and transaction lists it serves reach the local databases. It also
 * checks that a promotion id passed to the constructor makes it throw. setUp must start the server
 * before any initializer is built.
 */
package net.wellevo.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.bridetro.stubs.server.ContentServer;

import net.wellevo.lib.db.DonateDatabaseHelper;
import net.wellevo.lib.exception.PurchaseConfigurationException;
import net.wellevo.lib.transactionstorage.TransactionStorageDbAdapter;
import net.wellevo.lib.transactionstorage.TransactionStorageManager;
import net.wellevo.lib.transactionstorage.TransactionStorageSQLHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MonetizationInitializerTest {

    private Application app;
    private ContentServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Starting the server points the JVM's http proxy at it and switches the client into test
        // mode, and stop in tearDown undoes both.
        server = ContentServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
        new TransactionStorageSQLHelper(app).close();
    }

    @Test
    public void theStartupSyncStoresTheServedTariffsAndTransactions() throws Exception {
        // the list is fetched once a process; each test is a new start
        Field restored = TransactionStorageManager.class.getDeclaredField("allTransactionsAreRestored");
        restored.setAccessible(true);
        // The field is static, so the target is null. Without this reset, a fetch already done
        // earlier in the process would be skipped and the poll below would time out.
        restored.setBoolean(null, false);
        DonateDatabaseHelper tariffs = new DonateDatabaseHelper(app);
        TransactionStorageDbAdapter transactions = new TransactionStorageDbAdapter(app);
        assertNull(tariffs.findSuperTariff("coins_500"));

        new MonetizationInitializer(app);

        // Polls for up to 15 s, running the main looper every 20 ms so callbacks posted there can
        // run. If the deadline passes, the loop just ends and the assertions below fail instead.
        long deadline = System.currentTimeMillis() + 15000;
        while ((tariffs.findSuperTariff("coins_500") == null || transactions.findByTransactionId("GPA.0") == null)
                && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals("coins_500", tariffs.findSuperTariffByGoogleId("coins_500").getTariffId());
        tariffs.close();
        assertEquals("refill#500", transactions.findByTransactionId("GPA.0").getTransactionInfo().getMetaInfo());
        // stored, but the server has not confirmed it to the app's server: nothing counts as bought
        assertEquals(0, transactions.getTransactions(false, true).size());
    }

    @Test(expected = PurchaseConfigurationException.class)
    public void aPromotionIdGivenBothInCodeAndInTheManifestStopsTheStart() {
        try {
            new MonetizationInitializer("another_promotion", app);
        } finally {
            // Resets the static whether or not the constructor throws, so a forced id cannot reach
            // later tests in the same JVM.
            DonateServiceUtils.forcedPromotionId = null;
        }
    }
}
