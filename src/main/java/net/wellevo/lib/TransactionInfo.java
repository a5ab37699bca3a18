/*
 * Immutable transaction id and meta info pair; TransactionStorageDbAdapter fills it from the
 * transaction_id and meta_info columns.
 */
package net.wellevo.lib;

public class TransactionInfo {
    private final String transactionId;
    private final String metaInfo;

    public TransactionInfo(String transactionId, String metaInfo) {
        this.transactionId = transactionId;
        this.metaInfo = metaInfo;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getMetaInfo() {
        return metaInfo;
    }
}
