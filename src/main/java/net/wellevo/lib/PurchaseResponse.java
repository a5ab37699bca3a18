/*
 * Immutable record of one purchase event: method, state, transaction id and meta info. When
 * BillingService builds it, the id is the Google order id and the meta info is the developer
 * payload, and both are null when the intent holds no purchase.
 */
package net.wellevo.lib;

public class PurchaseResponse {
    private final PaymentMethod paymentMethod;
    private final PaymentState code;
    private final String transactionId;
    private final String metaInfo;

    public PurchaseResponse(PaymentMethod paymentMethod, PaymentState code, String transactionId, String metaInfo) {
        this.paymentMethod = paymentMethod;
        this.code = code;
        this.transactionId = transactionId;
        this.metaInfo = metaInfo;
    }

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    public PaymentState getCode() {
        return code;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getMetaInfo() {
        return metaInfo;
    }
}
