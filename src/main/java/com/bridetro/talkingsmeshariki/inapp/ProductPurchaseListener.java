/*
 * ProductCatalog.markAsBought invokes this callback after a purchase mark has been stored
 * successfully.
 */
package com.bridetro.talkingsmeshariki.inapp;

public interface ProductPurchaseListener {

	public void onProductPurchased (ProductDescriptor product);

}
