/*
 * Runs on the IntentService worker thread and replaces the product_sales rows with one row per
 * product in the intent's bundle whose price is above zero. All rows share the bundle's start and
 * end dates. Old rows are deleted first, so a bundle with no positive prices leaves the table
 * empty.
 */
package com.bridetro.talkingsmeshariki.content;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;

public class SalesIntentService extends IntentService {

  private static final String logTag = SalesIntentService.class.getSimpleName();

  public SalesIntentService() {
    super(logTag);
  }

  @Override
  protected void onHandleIntent(Intent startIntent) {
    ContentResolver resolver = getContentResolver();
    Bundle bundle = startIntent.getBundleExtra("sales_bundle");
    // Bundle.getLong returns 0 when the key is missing.
    long startDate = bundle.getLong("key_start_date");
    long endDate = bundle.getLong("key_end_date");
    Bundle products = bundle.getBundle("key_products");
    // remove the content from the table
    resolver.delete(TalkingSmesharikiContentProvider.getProductSalesUri(), null, null);
    for (String productId : products.keySet()) {
      // getInt returns 0 for a missing or non-int value, so such products fail the check below and
      // are skipped.
      int price = products.getInt(productId);
      if (price > 0) {
        ContentValues product = new ContentValues();
        product.put("begin_date", startDate);
        product.put("end_date", endDate);
        product.put("product_id", productId);
        product.put("price", price);
        resolver.insert(TalkingSmesharikiContentProvider.getProductSalesUri(), product);
      }
    }
  }
}
