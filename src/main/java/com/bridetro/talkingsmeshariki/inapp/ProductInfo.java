package com.bridetro.talkingsmeshariki.inapp;

import java.math.BigDecimal;

/**
 * A product sold for real money: its name, its store id and its price.
 */
class ProductInfo {
	private final String productName;
	private final String productId;
	private final BigDecimal price;

	ProductInfo (String productName, String productId, BigDecimal price) {
		this.productName = productName;
		this.productId = productId;
		this.price = price;
	}

	public String getProductName() {
		return productName;
	}

	public String getProductId() {
		return productId;
	}

	public BigDecimal getPrice() {
		return price;
	}
}
