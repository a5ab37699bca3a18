/*
 * Pairs a transaction_list row id, the key updateProperty takes, with the transaction id and meta
 * info that the adapter's query reads.
 */
package net.wellevo.lib.transactionstorage;

import net.wellevo.lib.TransactionInfo;

/** One row of transaction_list */
public class TransactionRecordInfo {
	private final Integer id;
	private final TransactionInfo transactionInfo;

	public TransactionRecordInfo(Integer id, TransactionInfo transactionInfo) {
		this.id = id;
		this.transactionInfo = transactionInfo;
	}

	public Integer getId() {
		return id;
	}

	public TransactionInfo getTransactionInfo() {
		return transactionInfo;
	}
}
