/*
 * Drives SalesIntentService directly with two sales intents and then reads the SQLite table they
 * write, expecting only the products of the last sale to remain. The send helper builds the same
 * bundle shape each time: start and end dates plus a nested bundle that maps product ids to
 * prices.
 */
package com.bridetro.talkingsmeshariki.content;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SalesIntentServiceTest {

    @Test
    public void eachSaleReplacesTheProductSalesTable() {
        Application app = RuntimeEnvironment.getApplication();
        // The first sale holds two products, one priced 0, so merging rather than replacing would
        // leave extra rows.
        send(app, 100, 200, "skin_winter", 30, "animation_jump", 0);
        send(app, 300, 400, "utensil_hat", 15);

        // Opened read-only after both intents are handled; the file name ties the test to the
        // service's database name.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("product_sales.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("SELECT product_id, price, begin_date, end_date FROM product_sales", null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0) + " " + cursor.getInt(1) + " " + cursor.getLong(2) + "-" + cursor.getLong(3));
            }
        }
        db.close();
        assertEquals(List.of("utensil_hat 15 300-400"), rows);
    }

    /**
     * productsAndPrices alternates an id and an Integer price, as in ("utensil_hat", 15); an odd
     * length fails on the missing price and a wrong type fails on the cast.
     */
    private static void send(Application app, long start, long end, Object... productsAndPrices) {
        Bundle products = new Bundle();
        for (int i = 0; i < productsAndPrices.length; i += 2) {
            products.putInt((String) productsAndPrices[i], (Integer) productsAndPrices[i + 1]);
        }
        Bundle sales = new Bundle();
        sales.putLong("key_start_date", start);
        sales.putLong("key_end_date", end);
        sales.putBundle("key_products", products);
        Intent intent = new Intent(app, SalesIntentService.class).putExtra("sales_bundle", sales);
        // Calling onHandleIntent directly runs it on the test thread, before send returns.
        Robolectric.buildService(SalesIntentService.class, intent).create().get().onHandleIntent(intent);
    }
}
