/*
 * Purchase event kinds; intents carry them by ordinal, so order matters.
 */
package net.wellevo.lib;

public enum PaymentState {
    MONEY_CHARGED,
    PURCHASE_CONFIRMED,
    CANCELLED
}
