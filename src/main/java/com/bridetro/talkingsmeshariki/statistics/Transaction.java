/*
 * Holds one purchase, checked on creation, which AnalyticsTracker sends as an analytics
 * transaction with a single line item. The public constructor delegates to the private one, which
 * validates its inputs, builds the id and sets a zero tax rate that the public constructor then
 * overwrites.
 */
package com.bridetro.talkingsmeshariki.statistics;

import com.bridetro.talkingsmeshariki.utils.StringUtils;

import java.math.BigDecimal;
import java.util.Calendar;

public class Transaction {

  private String affiliation;
  private BigDecimal price;
  private String transactionId;
  private String sku;
  private String category;
  private String name;
  private BigDecimal taxRate;

  private Transaction(String affiliation, BigDecimal price, String sku, String name, String category) {
    // Negative prices are rejected, and a null price throws NullPointerException here.
    if (price.doubleValue() < 0) {
      throw new IllegalArgumentException("invalid price " + price);
    }
    this.price = price;

    if (StringUtils.anyEmpty(affiliation, sku, name, category)) {
      throw new IllegalArgumentException("one of the paramaters is empty or null ");
    }

    this.affiliation = affiliation;
    this.sku = sku;
    this.name = name;
    this.category = category;

    // The id is the sku, an underscore and the current epoch milliseconds, so two transactions for
    // one sku in the same millisecond share an id.
    this.transactionId = this.sku + "_" + Long.toString(Calendar.getInstance().getTimeInMillis());
    this.taxRate = new BigDecimal(0);
  }

  public Transaction(String affiliation, BigDecimal price, String sku, String name, String category, BigDecimal taxRate) {
    this(affiliation, price, sku, name, category);

    // taxRate is stored as given, with no range or null check.
    this.taxRate = taxRate;
  }

	public String getAffiliation() {
		return affiliation;
	}
	
	public BigDecimal getPrice() {
		return price;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public String getSku() {
		return sku;
	}
	
	public String getCategory() {
		return category;
	}
	
	public String getName() {
		return name;
	}
	
	public BigDecimal getTaxRate() {
		return taxRate;
	}
}
