/*
 * Feeds TransactionStorageManager a fixed transaction list through an HttpAdapter stub and checks
 * what it keeps in local storage. It then checks that PurchaseManager confirms the listed lost
 * purchases once and then none again. Unit-test mode and the stub set-up must both be in place
 * before the manager runs.
 */
package net.wellevo.lib.transactionstorage;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.bridetro.talkingsmeshariki.inapp.ProductCatalog;
import com.bridetro.talkingsmeshariki.inapp.PurchaseManager;

import net.wellevo.lib.HttpAdapter;
import net.wellevo.lib.MonetizationConfiguration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class TransactionStorageManagerTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        // Nulls the static singletons so PurchaseManager.getInstance below builds a new one for
        // this test's Application.
        for (Class<?> owner : new Class<?>[] {ProductCatalog.class, PurchaseManager.class}) {
            Field instance = owner.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        MonetizationConfiguration.unitTestMode = true;
        // Drops stub answers left by other tests, so only the one this test registers can apply.
        HttpAdapter.clearStubs();
    }

    @After
    public void tearDown() {
        // Resets the static flag so tests that run later in the same JVM are unaffected.
        MonetizationConfiguration.unitTestMode = false;
        new TransactionStorageSQLHelper(app).close();
    }

    /**
     * Builds one transaction object by plain concatenation, so id and metaInfo must not contain
     * quotes or backslashes. The product name and event date are the same for every entry.
     */
    private static String transaction(String id, int method, String metaInfo, boolean appServerInformed) {
        return "{\"transaction_id\":\"" + id + "\",\"payment_method\":" + method + ",\"meta_info\":\"" + metaInfo
                + "\",\"product_name\":\"sku\",\"event_date\":\"2013-05-01 12:00:00\",\"app_server_informed\":"
                + appServerInformed + "}";
    }

    @Test
    public void purchasesRestoredFromTheServerAreStoredAndTheLostOnesConfirmedOnce() {
        // The stub is keyed by the exact path and query the manager requests; a different query
        // string would find no answer.
        HttpAdapter.addUnitTestStub("/api1/transaction_list/get_transactions?&promotion=talkingsmeshariki",
                "{\"error\":0,\"transactions\":["
                        + transaction("GPA.7", 2, "product#cartoon7", true) + ","
                        + transaction("GPA.8", 2, "refill#500", true) + ","
                        + transaction("GPA.9", 2, "product#cartoon9", false) + ","
                        + transaction("SMS.1", 1, "product#cartoon1", true) + "]}");

        new TransactionStorageManager(app).restoreTransactionsFromServer();

        TransactionStorageDbAdapter storage = new TransactionStorageDbAdapter(app);
        // only Google Play transactions are kept
        assertEquals(3, storage.getTransactions(false, false).size());
        // confirmed by the application server, not yet told to the app
        assertEquals(2, storage.getTransactions(false, true).size());

        PurchaseManager manager = PurchaseManager.getInstance(app);
        // Of the two listed transactions, one is reported confirmed, yet the list is empty
        // afterwards. The second call returning 0 shows nothing is confirmed twice.
        assertEquals(1, manager.confirmLostPurchases());
        assertEquals(0, storage.getTransactions(false, true).size());
        assertEquals(0, manager.confirmLostPurchases());
    }
}
