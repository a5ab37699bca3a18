/*
 * Mutable holder for one row of the in-app table, built by InAppDao from the _id, group_id,
 * inapp_id and product_name columns. Fields keep -1 and empty strings until the setters run.
 */
package com.bridetro.talkingsmeshariki.inapp.db;

/**
 * Holds the information for an InApp product
 */
public class InAppProduct {

	private long id = -1;
	private String groupId = "";
	private String inappId = "";
	private String productName = "";

	public void setId(long id) {
		this.id = id;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getInappId() {
		return inappId;
	}

	public void setInappId(String inappId) {
		this.inappId = inappId;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}
}
