/*
 * Sells catalog products for coins. buy first asks the ProductCatalog whether the product is
 * already owned, then checks the balance through CoinsStore, and only then records the purchase
 * and deducts the price, revoking the record if the deduction fails. Completed purchases and
 * refused markAsBought calls are reported to AnalyticsTracker, and loadProducts builds a
 * name-keyed product table from three parallel string-array resources.
 */
package com.bridetro.talkingsmeshariki.inapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bridetro.talkingsmeshariki.CoinRefillActivity;
import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.coins.CoinsStore;
import com.bridetro.talkingsmeshariki.utils.Logger;
import com.bridetro.talkingsmeshariki.statistics.AnalyticsTracker;

import java.math.BigDecimal;
import java.util.HashMap;

public class InAppManager {

  private static final String TAG = InAppManager.class.getSimpleName();
  private Activity activity;
  private ProductCatalog store;
  private CoinsStore coinManager;
  private HashMap<String, ProductInfo> products;

  public InAppManager(Activity activity) {
    this.activity = activity;
    store = ProductCatalog.getInstance(activity);
    products = loadProducts(activity);
    coinManager = new CoinsStore(activity);
  }

  /**
   * Index i of the id, name and price arrays describes one product, so the name and price arrays
   * must be at least as long as the id array, and each price string must parse as a BigDecimal,
   * such as "1.99".
   */
  public static final HashMap<String, ProductInfo> loadProducts(Context context) {
    String[] productIds = context.getResources().getStringArray(R.array.inapp_ids);
    String[] productNames = context.getResources().getStringArray(R.array.inapp_names);
    String[] productPrices = context.getResources().getStringArray(R.array.inapp_prices);

    HashMap<String, ProductInfo> products = new HashMap<String, ProductInfo>();

    for (int i = 0; i < productIds.length; i++) {
      BigDecimal productPrice = new BigDecimal(productPrices[i]);
      ProductInfo product = new ProductInfo(productIds[i], productNames[i], productPrice);
      // Keyed by name, not id, so a repeated name replaces the earlier entry.
      products.put(productNames[i], product);
    }

    return products;
  }

  public void release() {
  }

  public ProductCatalog getStore() {
    return store;
  }

  public boolean buy(ProductDescriptor product) {
    Logger.verboseFormatted(TAG, "buy: %s", product.getId());
    if (store.isPurchased(product)) {
      Logger.verbose(TAG, "buy: product is already available");
      return true;
    }

    int price = product.getPrice();
    // When coins are short, buy opens CoinRefillActivity with the product id in "extra_product_id"
    // and leaves the catalog untouched.
    if (!coinManager.hasCoins(price)) {
      Intent coinRefillIntent = new Intent(activity, CoinRefillActivity.class);
      Bundle extra = new Bundle();
      extra.putString("extra_product_id", product.getId());
      coinRefillIntent.putExtras(extra);
      activity.startActivity(coinRefillIntent);
      return false;
    }

    AnalyticsTracker tracker = AnalyticsTracker.getInstance(activity.getApplicationContext());
    // The purchase is recorded before coins are taken, and a failed subtraction undoes it and
    // returns false.
    if (store.markAsBought(product)) {
      boolean coinsSubtracted = coinManager.subtractCoins(price);
      if (!coinsSubtracted) {
        store.revokePurchase(product);
      } else {
        tracker.trackPurchase(product.getProductId(), product.getPrice(), true);
      }
      return coinsSubtracted;
    } else {
      tracker.trackPurchase(product.getProductId(), 0L, false);
      return false;
    }
  }

}
