/*
 * Callback BillingService calls with each PurchaseResponse it builds.
 */
package net.wellevo.lib;

public interface PurchaseListener {
    void onPurchaseEventReceive(PurchaseResponse purchaseResponse);
}
