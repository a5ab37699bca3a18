/*
 * Loads the product list once from the products XML resource into a map keyed by each descriptor's
 * id, and keeps purchase marks in encrypted shared preferences. One instance is created lazily
 * from the application context, and its constructor parses the XML, so every lookup method works
 * on a filled map. Purchase state is stored as a boolean under the product id and the purchase
 * time in seconds under a prefixed key. markAsBought writes both and then notifies the one
 * registered listener.
 */
package com.bridetro.talkingsmeshariki.inapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.preferences.EncryptedPreferences;
import com.bridetro.talkingsmeshariki.utils.Logger;
import com.bridetro.youtube.util.AppInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.xmlpull.v1.XmlPullParserException;

public class ProductCatalog {
	
	private static ProductCatalog instance;
	
	private HashMap<String, ProductDescriptor> products;
	
	private SharedPreferences preferences;
	private Context context;
	
	/**
	 * Prefix for the key holding a product's purchase time; for example, id hat is stored under
	 * product_purchase_time_hat.
	 */
	private String PURCHASE_TIME_KEY_PREFIX = "product_purchase_time_";
	
	private static final String TAG = ProductCatalog.class.getSimpleName();
	
	/**
	 * Double-checked creation stores the application context, so the singleton keeps no reference
	 * to the caller's activity or service.
	 */
	public static final ProductCatalog getInstance (Context context) {
		if (instance == null) {
			synchronized (ProductCatalog.class) {
				if (instance == null) {
					instance = new ProductCatalog(context.getApplicationContext());
				}
			}
		}
		return instance;
	}

	/**
	 * A parse failure means the bundled resource is broken, so it is rethrown as an Error instead
	 * of being handled.
	 */
	private ProductCatalog (Context contextToUse) {
		context = contextToUse;
		preferences = new EncryptedPreferences(context, "pm_preference_file_name");
		try {
			parseProducts(context);
		} catch (IOException e) {
			// this is internal application error
			throw new Error(e);
		} catch (XmlPullParserException e) {
			// this is internal application error
			throw new Error(e);
		}
	}
	
	/**
	 * The map is published to products only when the closing products tag is reached. Each product
	 * is added when its closing tag is seen, keyed by getId, so a later duplicate id replaces an
	 * earlier one. Any other tag name throws.
	 */
	private void parseProducts (Context context) throws IOException, XmlPullParserException {
		products = null;
		XmlResourceParser parser = context.getResources().getXml(R.xml.products);
	
		HashMap<String, ProductDescriptor> map = null;
		ProductDescriptor product = null;
		
		LOOP:
		while (true) {
			int eventType = parser.next();
			
			switch (eventType) {
			case XmlResourceParser.END_DOCUMENT:
				break LOOP;
			case XmlResourceParser.START_TAG:
				String tagName = parser.getName();
				if (tagName.equalsIgnoreCase("products")) {
					map = new HashMap<String, ProductDescriptor>();
				} else if (tagName.equalsIgnoreCase("product")){
					product = ProductDescriptor.fromXml(parser, context);
				} else {
					throw new IllegalArgumentException("Unexpected start tag " + tagName);
				}
				break;
			case XmlResourceParser.END_TAG:
				tagName = parser.getName();
				if (tagName.equalsIgnoreCase("products")) {
					products = map;
				} else if (tagName.equalsIgnoreCase("product")) {
					if (product != null) {
						map.put(product.getId(), product);
					}
				} else {
					throw new IllegalArgumentException("Unexpected end tag " + tagName);
				}
				break;
			}
		}
		
		// Without a products section the field stays null and every lookup would fail, so
		// construction is aborted here.
		if (products == null) {
			Logger.warn(TAG, "parseProducts: no product section found in XML!!!");
			throw new IllegalArgumentException("no product section found in XML!!!");
		}
		
		Logger.verboseFormatted(TAG, "parseProducts: product count=%d", products.size());
	}
	
	/**
	 * Scans linearly, matching the category exactly and the in-category id ignoring case, and
	 * returns null with a logged warning when nothing matches.
	 */
	public ProductDescriptor getProduct (Category category, String productId) {
		ProductDescriptor result = null;
		Collection<ProductDescriptor> values = products.values();
		for (ProductDescriptor product : values) {
			if (product.getCategory().equals(category) && productId.equalsIgnoreCase(product.getProductId())) {
				result = product;
				break;
			}
		}
		
		if (result == null) {
			Logger.warnFormatted(TAG, "getProduct: no such product=%s in category=%s", productId, category);
		}
		return result;
	}
	
	public ProductDescriptor getProductById (String id) {
		return products.get(id);
	}
	
	/**
	 * The boolean mark is committed first, and the purchase time and the listener call follow only
	 * if that commit succeeds. A null product just returns false.
	 */
	public boolean markAsBought (ProductDescriptor product) {
		Logger.verboseFormatted(TAG, "setProductAsBought: productId=%s", product != null ? product.getId() : null);
		boolean marked = false;
		if (product != null) {
			marked = preferences.edit().
					putBoolean(product.getId(), true).
					commit();
			
			// The listener is read once into a local, so the null check and the call use the same
			// reference.
			ProductPurchaseListener listener = purchaseListener;
			if (marked) {
				long purchasedEpoch = System.currentTimeMillis() / 1000;
				preferences.edit().
					putLong(PURCHASE_TIME_KEY_PREFIX + product.getId(), purchasedEpoch).
					commit();
			}
			
			if (marked && listener != null) {
				listener.onProductPurchased(product);
			}
		}
		return marked;
	}
	
	public long getPurchaseTime (String productId) {
		// Returns Long.MIN_VALUE when no time was ever stored for this id.
		long purchasedTime = preferences.getLong(PURCHASE_TIME_KEY_PREFIX + productId, Long.MIN_VALUE);
		return purchasedTime;
	}
	
	public long getPurchaseTime (Category category, String productId) {
		ProductDescriptor product = getProduct(category, productId);
		return getPurchaseTime(product.getId());
	}
	
	/**
	 * Removes only the boolean mark and returns whether the commit succeeded.
	 */
	public boolean revokePurchase (ProductDescriptor product) {
		boolean commited = preferences.edit().remove(product.getId()).commit();
		return commited;
	}
	
	/**
	 * A product priced at zero counts as purchased without any stored mark.
	 */
	public boolean isPurchased (ProductDescriptor product) {
		int productPrice = product.getPrice();
		if (productPrice == 0) {
			return true;
		}
		return preferences.getBoolean(product.getId(), false);
	}
	
	private ProductPurchaseListener purchaseListener;
	public void setPurchaseListener (ProductPurchaseListener listener) {
		this.purchaseListener = listener;
	}
	
	/**
	 * In a debuggable build this wipes every stored mark and purchase time.
	 */
	public void resetOnTestModeChange (AppInfo testMode) {
		if (testMode.isDebuggable()) {
			// drop all marks
			preferences.edit().clear().commit();
		}
	}
	
	/**
	 * The list follows HashMap iteration order, not the order in the XML.
	 */
	public List<ProductDescriptor> getProducts (Category category) {
		List<ProductDescriptor> descList = new ArrayList<ProductDescriptor>();
		Set<String> keySet = products.keySet();
		for (String key : keySet) {
			ProductDescriptor product = products.get(key);
			if (product.getCategory().equals(category)) {
				descList.add(product);
			}
		}
		return descList;
	}
	
}
