/*
 * Starts payments through the billing library and recovers purchases whose confirmation was lost.
 * It creates the billing object with a PurchaseEventListener bound to itself, and exposes its
 * context, pending store, catalog and coin store to that listener through package-visible fields.
 * purchaseInApp chooses between the PAYMENT_METHOD5 flow and the Google Play flow, mapping app
 * names to store product ids through a map built from string-array resources. The outcome of a
 * purchase does not come back from these calls but arrives later as an event on the listener.
 */
package com.bridetro.talkingsmeshariki.inapp;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.coins.CoinOffer;
import com.bridetro.talkingsmeshariki.coins.CoinsStore;
import com.bridetro.talkingsmeshariki.content.TalkingSmesharikiContentProvider;
import com.bridetro.talkingsmeshariki.inapp.db.InAppDatabase;
import com.bridetro.talkingsmeshariki.inapp.db.InAppProduct;
import com.bridetro.talkingsmeshariki.preferences.PreferencesHelper;
import com.bridetro.talkingsmeshariki.utils.Logger;
import com.bridetro.youtube.util.AppInfo;

import java.math.BigDecimal;
import java.util.HashMap;

import net.wellevo.lib.Monetization;
import net.wellevo.lib.PaymentMethod;
import net.wellevo.lib.PurchaseListener;
import net.wellevo.lib.Tariff;
import net.wellevo.lib.TransactionInfo;
import net.wellevo.lib.exception.PurchaseConfigurationException;
import net.wellevo.lib.exception.PurchaseException;

public class PurchaseManager {
	private final AppInfo testMode;
	private final HashMap<String, ProductInfo> productMap;
	
	static final String TAG = PurchaseManager.class.getSimpleName();
	/**
	 * Field initializers run before this body, so listener already exists when it is handed to the
	 * billing object. A PurchaseConfigurationException raised while building it propagates to the
	 * caller.
	 */
	private PurchaseManager (Context context) throws PurchaseConfigurationException {
		this.context = context;
		if (billing != null) {
			billing.unregisterListener(listener);
		}
		billing = new Monetization(listener, this.context);
		
    	pendingStore = new PreferencesHelper(this.context);
    	catalog = ProductCatalog.getInstance(this.context);
    	coinsManager = new CoinsStore(this.context);
    	
    	
    	productMap = loadProductMap(context);
    	testMode = new AppInfo(context);
	}
	
	/**
	 * The three arrays are parallel, so entry i of names, ids and prices describes one product,
	 * keyed by its id. The name array's length drives the loop, so the other two must be at least
	 * as long, and a price that is not a decimal string makes BigDecimal throw. For example, names
	 * {A}, ids {a.id} and prices {0.99} give one entry, a.id mapped to (A, a.id, 0.99).
	 */
	public static final HashMap<String, ProductInfo> loadProductMap (Context context) {
		String[] productName = context.getResources().getStringArray(R.array.product_name);
		String[] productId = context.getResources().getStringArray(R.array.product_id);
		String[] productPrice = context.getResources().getStringArray(R.array.product_price);
		HashMap<String, ProductInfo> productMap = new HashMap<String, ProductInfo>();
		
		for (int i = 0; i < productName.length; i++) {
			BigDecimal price = new BigDecimal(productPrice[i]);
			ProductInfo info = new ProductInfo(productName[i], productId[i], price);
			productMap.put(productId[i], info);
		}
		return productMap;
	}
	
	
	private Monetization billing;
	Context context;
	/**
	 * Created during field initialization with a reference to this manager, which is not yet fully
	 * constructed; the listener's constructor only stores that reference.
	 */
	private PurchaseListener listener = new PurchaseEventListener(this);
	PreferencesHelper pendingStore;
	ProductCatalog catalog;
	CoinsStore coinsManager;
	
	private static PurchaseManager instance;
	
	/**
	 * Lazily creates one manager. If creation throws, instance stays null and the next call tries
	 * again.
	 */
	public static PurchaseManager getInstance (Context context) throws PurchaseConfigurationException {
		if (instance == null) {
			Logger.debug(TAG, "instance is null, creating");
			synchronized (PurchaseManager.class) {
				if (instance == null) {
					instance = new PurchaseManager(context);
					Logger.debug(TAG, "instance was null, created");
				}
			}
		}
		Logger.debug(TAG, "instance isn't null returned");
		return instance;
	}
	/**
	 * Any exception from the availability check is logged and treated as SMS not being available.
	 */
	public boolean isSmsAvailable () {
		boolean smsAvailable = false;
		try {
			smsAvailable = billing.isPaymentMethodAvailable(PaymentMethod.PAYMENT_METHOD1);
		} catch (Exception e) {
			Logger.warnThrowable(TAG, "isSmsAvailable", e);
			return false;
		}
		return smsAvailable;
	}
	
	/**
	 * Asks the billing library for the nearest USD tariff using the offer's price, rate and rate
	 * tolerance. Returns null when there is none, or otherwise a bundle with the tariff's amount
	 * and currency plus the category and offer details.
	 */
	public Bundle createPaymentBundle (CoinOffer offer, String category) {
		Bundle paymentInfo = null;
		int config = offer.getPrice();
		int period = offer.getRate();
		int price = offer.getRateTolerance();
		
		Tariff tariff = billing.findNearestTariffWithRate("USD", config, period, price);
		if (tariff != null) {
			int amount = tariff.getAmount();
			String currency = tariff.getCurrency();
			paymentInfo = new Bundle();
			paymentInfo.putInt("payment_price", amount);
			paymentInfo.putString("payment_currency", currency);
			paymentInfo.putString("payment_product", category);
			paymentInfo.putString("extra_refill_method_id", offer.getId());
			paymentInfo.putInt("payment_coins_reward", offer.getCoinsReward());
		}
		return paymentInfo;
	}
	/**
	 * A missing connection is shown to the user as a toast, and other error codes are only logged.
	 */
	private void startGoogleInAppPurchase (String productId, String productName, String metaInfoToSet, Activity activity) {
		try {
			Logger.debug(TAG, "get google_in_app request: product name = " + productId);
			billing.googleInAppPay(productId, productName, metaInfoToSet, activity);
		} catch (PurchaseException e) {
			
            switch (e.getErrorCode()) {
            case NO_INTERNET_CONNECTION:
                // inform user about the reason
                Toast.makeText(context, R.string.yadengi_error, Toast.LENGTH_LONG).show();
                break;
            default:
            	Logger.errorThrowable(TAG, e.getMessage() + " code = " + e.getErrorCode().name(), e);
            	break;
            }
		}
	}
	/**
	 * productName is used as the key into productMap, whose keys are store product ids. If the
	 * availability check throws, no purchase is started.
	 */
	public void purchaseInApp (String productName, String productDescription, String metaInfoToSet, Activity activity) {
		Logger.verboseFormatted(TAG, "purchaseInApp: productId=%s, metaInfo=%s", productName, metaInfoToSet);
		boolean samsungInAppAvailable = false;
		try {
			samsungInAppAvailable = billing.isPaymentMethodAvailable(PaymentMethod.PAYMENT_METHOD5);
		} catch (Exception e) {
			Logger.warnThrowable(TAG, "purchaseInApp: error", e);
			return;
		}
		if (samsungInAppAvailable) {
			purchaseSamsungInApp (productName, metaInfoToSet, activity);
		} else {
			ProductInfo info = productMap.get(productName);
			// In release builds an unknown name is sent to the store as is, while debuggable
			// builds substitute the fixed test product id.
			if (info == null) {
				if (testMode.isDebuggable()) {
					startGoogleInAppPurchase("android.test.purchased", productDescription, metaInfoToSet, activity);
				} else {
					// NOTE production code
					startGoogleInAppPurchase(productName, productDescription, metaInfoToSet, activity);
				}
			} else {
				startGoogleInAppPurchase(info.getProductId(), info.getProductName(), metaInfoToSet, activity);
			}
		}
	}
	/**
	 * Looks up the group and item ids in the local in-app database; an unknown name starts nothing
	 * and gives no feedback.
	 */
	private void purchaseSamsungInApp (String productName, String metaInfoToSet, Activity activity) {
		
		try {
			InAppProduct product = InAppDatabase.getInstance(activity).findProduct(productName);
			if (product != null) {
				billing.samsungInAppPay(product.getGroupId(), product.getInappId(), product.getProductName(), metaInfoToSet, activity);
			}
		} catch (PurchaseException e) {
			switch (e.getErrorCode()) {
            case NO_INTERNET_CONNECTION:
                // inform user about the reason
                Toast.makeText(context, R.string.yadengi_error, Toast.LENGTH_LONG).show();
                break;
            default:
            	Logger.errorThrowable(TAG, e.getMessage() + " code = " + e.getErrorCode().name(), e);
            	break;
            }
		}
	}
	/**
	 * Replays confirmations the billing library reports as lost. Each one clears the pending mark
	 * and is confirmed with the library, but only product entries update the content provider and
	 * are counted. Other kinds are confirmed without further action.
	 */
	public int confirmLostPurchases () {
		int count = 0;
		for (TransactionInfo info : billing.getLostConfirmations()) {
			String metaInfo = info.getMetaInfo();
			pendingStore.markPurchaseDone();
            String[] splat = metaInfo.split("#");
            // Uses the same kind#value metadata as PurchaseEventListener; for example,
            // product#ep12 marks item ep12 as purchased.
            if (splat[0].equalsIgnoreCase("product")) {
            	count++;
            	ContentResolver resolver = context.getContentResolver();
                ContentValues values = new ContentValues();
                values.put("purchased", true);
                resolver.update(TalkingSmesharikiContentProvider.getCartoonUri(splat[1]), values, null, null);
            }
            Logger.debug(TAG, "money charged, allright");
            billing.confirmTransaction(info.getTransactionId());
		}
		return count;
	}
}
