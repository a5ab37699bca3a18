/*
 * Tests purchases with coins through InAppManager and product lookup by name in InAppDatabase,
 * both under Robolectric. The catalog singleton is cleared before each test so that the current
 * application is used. Coins are read as the raw stored string, so the tests see whether the
 * balance changed, not by how much.
 */
package com.bridetro.talkingsmeshariki.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.bridetro.talkingsmeshariki.inapp.db.InAppDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class InAppManagerTest {

    @Before
    public void forgetTheCatalogOfEarlierTests() throws Exception {
        Field instance = ProductCatalog.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Only the static field is cleared; the next caller that reaches the catalog gets whatever
        // the getter then provides.
        instance.set(null, null);
    }

    private static String storedCoins(Context context) {
        return context.getSharedPreferences("naudu_pakalpojumi", Context.MODE_PRIVATE).getString("naudu_skaists", null);
    }

    @Test
    public void buyingWithCoinsRecordsOwnershipAndItsTimeAndTakesTheCoinsOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InAppManager manager = new InAppManager(activity);
        ProductCatalog catalog = manager.getStore();
        ProductDescriptor hat = catalog.getProductById("utensil_hat");
        String coinsBefore = storedCoins(activity);
        // In seconds, the unit in which the purchase time is compared below.
        long before = System.currentTimeMillis() / 1000;
        assertFalse(catalog.isPurchased(hat));

        // A paid product must report success, be marked purchased, record its purchase time and
        // change the coin value.
        assertTrue(manager.buy(hat));

        assertTrue(catalog.isPurchased(hat));
        assertTrue(catalog.getPurchaseTime("utensil_hat") >= before);
        String coinsAfter = storedCoins(activity);
        assertNotEquals(coinsBefore, coinsAfter);

        // owned already: nothing is taken again
        assertTrue(manager.buy(hat));
        assertEquals(coinsAfter, storedCoins(activity));

        // price 0 counts as owned without a purchase
        ProductDescriptor classic = catalog.getProductById("skin_classic");
        assertTrue(manager.buy(classic));
        // Long.MIN_VALUE is the time expected for a product owned without any purchase.
        assertEquals(Long.MIN_VALUE, catalog.getPurchaseTime("skin_classic"));
        assertEquals(coinsAfter, storedCoins(activity));
    }

    @Test
    public void aNameLookedUpWhenEveryRowIsTakenGetsNoProduct() {
        InAppDatabase database = InAppDatabase.getInstance(RuntimeEnvironment.getApplication());
        int taken = 0;
        // Looks up product0, product1 and so on until one is not found; 35 found names means
        // product0 to product34.
        while (database.findProduct("product" + taken) != null) {
            taken++;
        }
        assertEquals(35, taken);
        assertEquals("product0", database.findProduct("product0").getProductName());
    }
}
