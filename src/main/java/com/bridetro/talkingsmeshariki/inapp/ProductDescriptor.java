/*
 * Holds one purchasable item read from a product tag: its ids, category, coin price and resolved
 * resource ids. fromXml turns the tag's attributes into resources and values, and the constructor
 * checks them, so one bad entry stops catalog loading with an exception.
 */
package com.bridetro.talkingsmeshariki.inapp;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.bridetro.talkingsmeshariki.utils.ResourceUtils;
import com.bridetro.talkingsmeshariki.utils.StringUtils;

public class ProductDescriptor {
	private final String id;
	private final int titleResId;
	private final Category category;
	private final String productId;
	private final String productName;
	private final int price;
	private int iconResId;
	
	/**
	 * The id, the in-category id and the display name must be non-empty, and the price must not be
	 * negative, or an IllegalArgumentException is thrown.
	 */
	public ProductDescriptor (String id, int titleResId, Category category, String productId, int price, int icon, String productName) {
		if (StringUtils.anyEmpty(id, productId, productName)) {
			throw new IllegalArgumentException("one of the arguments is null");
		}
		this.id = id;
		this.titleResId = titleResId;
		this.category = category;
		this.productId = productId;
		if (price < 0) {
			throw new IllegalArgumentException("price can't be less than zero");
		}
		this.price = price;
		this.iconResId = icon;
		this.productName = productName;
	}
	
	/**
	 * The title and icon are looked up as resource ids by name, while productName is resolved to
	 * its text at once. A missing priceInCoins falls back to a negative default, which the
	 * constructor rejects, and an unknown category makes Category.fromValue throw.
	 */
	public static ProductDescriptor fromXml (XmlResourceParser parser, Context context) {
		String id = parser.getAttributeValue(null, "id");
		String title = parser.getAttributeValue(null, "title");
		int resId = ResourceUtils.getResourceId(context, "string", title);
		String productId = parser.getAttributeValue(null, "productIdInCategory");
		String categoryValue = parser.getAttributeValue(null, "category");
		Category category = Category.fromValue(categoryValue);
		int priceInCoins = parser.getAttributeIntValue(null, "priceInCoins", -666);
		String iconName = parser.getAttributeValue(null, "icon");
		int iconResId = ResourceUtils.getResourceId(context, "drawable", iconName);
		String productName = parser.getAttributeValue(null, "productName");
		String productNameString = context.getString(ResourceUtils.getResourceId(context, "string", productName));
		return new ProductDescriptor (id, resId, category, productId, priceInCoins, iconResId, productNameString);
	}
	
	
	public String getId () {
		return id;
	}
	
	public Category getCategory () {
		return category;
	}
	
	public String getProductId () {
		return productId;
	}
	
	public int getTitleResId () {
		return titleResId;
	}
	
	/**
	 * The context is ignored, so this returns the same value as getPrice().
	 */
	public int getPrice (Context context) {
		return price;
	}
	
	public int getPrice () {
		return price;
	}

	public int getIconResId() {
		return iconResId;
	}
	
}
