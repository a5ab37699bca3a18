/*
 * Receives purchase events from the billing library for a PurchaseManager and turns confirmed
 * payments into app state, working through the manager's package-visible context, pending store,
 * catalog and coin store. The payment method only picks labels for logs and analytics, and the
 * payment state decides the action. A confirmed purchase carries metadata of the form kind#value.
 * For product it marks the item purchased in the content provider and in the catalog, and for
 * refill it adds that many coins.
 */
package com.bridetro.talkingsmeshariki.inapp;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.widget.Toast;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.coins.CoinOffer;
import com.bridetro.talkingsmeshariki.coins.CoinsUpdateReceiver;
import com.bridetro.talkingsmeshariki.coins.RefillManager;
import com.bridetro.talkingsmeshariki.content.TalkingSmesharikiContentProvider;
import com.bridetro.talkingsmeshariki.statistics.AnalyticsTracker;
import com.bridetro.talkingsmeshariki.utils.Logger;
import com.bridetro.talkingsmeshariki.utils.StringUtils;

import java.math.BigDecimal;

import net.wellevo.lib.PaymentMethod;
import net.wellevo.lib.PaymentState;
import net.wellevo.lib.PurchaseListener;
import net.wellevo.lib.PurchaseResponse;

class PurchaseEventListener implements PurchaseListener {

	/**
	 * The manager whose fields this listener reads and updates; it is set once in the constructor.
	 */
	final PurchaseManager owner;
	
	PurchaseEventListener (PurchaseManager manager) {
		this.owner = manager;
	}
	
	@Override
	public void onPurchaseEventReceive(PurchaseResponse purchaseResponse) {
		PaymentMethod paymentMethod = purchaseResponse.getPaymentMethod();
        PaymentState paymentState = purchaseResponse.getCode();
        String tID = purchaseResponse.getTransactionId();
        String metaInfo = purchaseResponse.getMetaInfo();
        String eventName;
        String parameter;
        
        // parameter becomes the payment channel label passed to analytics, while eventName only
        // prefixes log lines.
        switch (paymentMethod) {
        case PAYMENT_METHOD1:
            parameter = "SMS";
            eventName = "sms event";
            break;
        case PAYMENT_METHOD2:
        	parameter = "Google Play";
            eventName = "in-app event";
        	break;
        case PAYMENT_METHOD5:
        	parameter = "samsung billing";
        	eventName = "samsung in-app event";
        	break;
        default:
        	eventName = "unknown event";
            parameter = "unknown";
            Logger.debugFormatted(PurchaseManager.TAG, "get %s: payment method = %s", eventName, paymentMethod.name());
            Logger.debugFormatted(PurchaseManager.TAG, "get %s: payment state = %s", eventName, paymentState.name());
            Logger.debugFormatted(PurchaseManager.TAG, "get %s: tID = %s", eventName, tID);
            Logger.debugFormatted(PurchaseManager.TAG, "get %s: meta info = %s", eventName, metaInfo);
            
            break;
        }
        
        Logger.debugFormatted(PurchaseManager.TAG, "get %s: payment method = %s", eventName, paymentMethod.name());
        Logger.debugFormatted(PurchaseManager.TAG, "get %s: payment state = %s", eventName, paymentState.name());
        Logger.debugFormatted(PurchaseManager.TAG, "get %s: tID = %s", eventName, tID);
        Logger.debugFormatted(PurchaseManager.TAG, "get %s: meta info = %s", eventName, metaInfo);
        
        switch(paymentState) {
        // A cancelled payment is reported to the user with a long toast, and no stored state
        // changes.
        case CANCELLED:
        	Logger.debug(PurchaseManager.TAG, "something going wrong");
        	Toast.makeText(owner.context, R.string.yadengi_error, Toast.LENGTH_LONG).show();
        	break;
        case MONEY_CHARGED:
        	Logger.debug(PurchaseManager.TAG, "money charged");
        	break;
        case PURCHASE_CONFIRMED:
            // The pending purchase is cleared before the metadata is inspected, so it is cleared
            // even when the kind is not recognised.
            owner.pendingStore.markPurchaseDone();
            // For example, metadata product#ep12 gives kind product and id ep12, and refill#100
            // gives kind refill and 100 coins.
            String[] splat = metaInfo.split("#");
            if (splat[0].equalsIgnoreCase("product")) {
            	Logger.debugFormatted(PurchaseManager.TAG, "get %s: money charged for product: %s", eventName, splat[1]);
            	ContentResolver resolver = owner.context.getContentResolver();
                ContentValues values = new ContentValues();
                values.put("purchased", true);
                // Sets purchased to true for the item with this id in the content provider.
                resolver.update(TalkingSmesharikiContentProvider.getCartoonUri(splat[1]),
                        values, null, null);
                
                String productName = splat[1];
                
                String cartoonName = productName;
                // Reads the header_ru column for the analytics item name, and falls back to the
                // product id when there is no row or the header is empty.
                Cursor c = resolver.query(TalkingSmesharikiContentProvider.getCartoonUri(productName), null, null, null, null);
                if (c != null && c.moveToFirst()) {
                	String defaultName = productName;
                	String headerRu = c.getString(c.getColumnIndexOrThrow("header_ru"));
                	if (!StringUtils.isEmpty(headerRu)) {
                		cartoonName = headerRu;
                	} else {
                		cartoonName = defaultName;
                	}
                } else {
                	Logger.error(PurchaseManager.TAG, "unable to get cartoon info from provider !!!");
                }
                
                // The cursor is closed whether or not a row was found.
                if (c != null) {c.close();}
                
                String appContext = "Cartoons";
                // Item purchases are logged with the fixed amounts 0.99 and 0.3, whatever the
                // payment channel.
                AnalyticsTracker.getInstance(owner.context.getApplicationContext()).logTransaction(parameter, 
                		new BigDecimal("0.99"), productName, cartoonName,
                		appContext, new BigDecimal("0.3"));
                
                Intent intent = new Intent();
                intent.setAction("com.bridetro.UPDATE_BOTTOM");
                owner.context.sendBroadcast(intent);
                // The catalog mark comes last. If the id is not in the catalog, getProductById
                // returns null and markAsBought does nothing and returns false.
                owner.catalog.markAsBought(owner.catalog.getProductById(splat[1]));
            } else if (splat[0].equalsIgnoreCase("refill")) {
            	Logger.debugFormatted(PurchaseManager.TAG, "get %s: money charged for refill for :%s coins", 
            			parameter, splat[1]);
            	// The value after # must be a decimal integer, or parseInt throws
            	// NumberFormatException out of this callback.
            	int coins = Integer.parseInt(splat[1]);
            	// The offer is matched by coin count and current SMS availability. With no match,
            	// no coins are added and nothing is logged to analytics or broadcast.
            	CoinOffer refillMethod = RefillManager.findRefillMethod(owner.context, 
            			owner.isSmsAvailable(), coins);
            	Logger.debugFormatted(PurchaseManager.TAG, "get %s: refill method is %s", eventName, 
            			refillMethod == null ? "null" : "not null");
            	if (refillMethod != null) {
            		Logger.debugFormatted(PurchaseManager.TAG, "get %s: refill method is :%s", eventName, 
            				refillMethod.getName());
            		owner.coinsManager.addCoins(coins);
            		// The offer price is divided by 100 for analytics; for example, 199 gives
            		// 1.99.
            		BigDecimal price = new BigDecimal(refillMethod.getPrice()).divide(new BigDecimal(100));
            		Logger.debugFormatted(PurchaseManager.TAG, "refill method price = %s", price);
            		AnalyticsTracker.getInstance(owner.context.getApplicationContext()).logTransaction(
            				parameter, price, refillMethod.getId(), refillMethod.getName(), "Coins", 
            				new BigDecimal("0.3"));
            		// Tells registered receivers that the coin balance has changed.
            		Intent intent = CoinsUpdateReceiver.coinsUpdateIntent();
            		owner.context.sendBroadcast(intent);
            	}
            }
            Logger.debug(PurchaseManager.TAG, "money charged, allright");
        
            break;
        // Any other state is only logged.
        default:
        	Logger.debug(PurchaseManager.TAG, "default state. ERROR!!!");
        	break;
        }
	}
}
