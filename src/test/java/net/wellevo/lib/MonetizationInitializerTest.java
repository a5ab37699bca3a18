package net.wellevo.lib;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Log;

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

    @Before
    public void pointTheBillingServerAtAClosedPortOfThisMachine() throws Exception {
        app = RuntimeEnvironment.getApplication();
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", Integer.toString(closedPort));
        MonetizationConfiguration.unitTestMode = false;
        Monetization.hasErrors = false;
    }

    @After
    public void tearDown() {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        new TransactionStorageSQLHelper(app).close();
    }

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Monetization.TAG)) {
            if (item.type == Log.ERROR && item.msg.contains(text)) return true;
        }
        return false;
    }

    @Test
    public void withNoBillingServerTheSyncLogsItsErrorsAndTheAppGoesOn() throws Exception {
        new MonetizationInitializer(app);

        long deadline = System.currentTimeMillis() + 15000;
        while (!logged("updateSuperTariffs") && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertTrue(logged("updateSuperTariffs, unable to receive http result"));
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
