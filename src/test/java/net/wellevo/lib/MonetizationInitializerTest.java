package net.wellevo.lib;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import net.wellevo.lib.exception.PurchaseConfigurationException;
import net.wellevo.lib.transactionstorage.TransactionStorageSQLHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class MonetizationInitializerTest {

    private Application app;
    private String proxyHost;
    private String proxyPort;

    @Before
    public void pointTheBillingServerAtAClosedPortOfThisMachine() throws Exception {
        app = RuntimeEnvironment.getApplication();
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        proxyHost = System.getProperty("https.proxyHost");
        proxyPort = System.getProperty("https.proxyPort");
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", Integer.toString(closedPort));
        MonetizationConfiguration.unitTestMode = false;
        Monetization.hasErrors = false;
    }

    @After
    public void tearDown() {
        restore("https.proxyHost", proxyHost);
        restore("https.proxyPort", proxyPort);
        new TransactionStorageSQLHelper(app).close();
    }

    private static void restore(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Monetization.TAG)) {
            if (item.msg.contains(text)) return true;
        }
        return false;
    }

    @Test
    public void withNoBillingServerTheSyncLogsItsErrorsAndTheAppGoesOn() throws Exception {
        new MonetizationInitializer(app);

        long deadline = System.currentTimeMillis() + 15000;
        // both threads have ended their server call
        while (!(logged("updateSuperTariffs, unable to receive http result")
                && (logged("restoreTransactionsFromServer exception") || logged("already all transactions are restored")))
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertTrue(logged("updateSuperTariffs, unable to receive http result"));
        assertTrue(logged("restoreTransactionsFromServer exception") || logged("already all transactions are restored"));
        assertTrue(Monetization.hasErrors);
    }

    @Test(expected = PurchaseConfigurationException.class)
    public void aPromotionIdGivenBothInCodeAndInTheManifestStopsTheStart() {
        try {
            new MonetizationInitializer("another_promotion", app);
        } finally {
            DonateServiceUtils.forcedPromotionId = null;
        }
    }
}
