/*
 * Wraps the database that TransactionStorageSQLHelper provides. addTransactionRecord inserts a row
 * with all its flags, and the other writers later set single flags by row id. Each flag column
 * holds 1 or 0. Every read goes through query, which returns only id, transaction_id and
 * meta_info, ordered by id. resetAllConfirmations clears the confirmation flag on every row, so
 * getTransactions(false, true) lists every server-confirmed row again.
 */
package net.wellevo.lib.transactionstorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.wellevo.lib.PaymentMethod;
import net.wellevo.lib.TransactionInfo;

/**
 * Reads and writes transaction_list (schema in TransactionStorageSQLHelper).
 */
public class TransactionStorageDbAdapter {
	/**
	 * Flag column names, shared by the writers and the selections so that both use the same
	 * spelling.
	 */
	private static final String MONEY_CHARGED = "money_charged";
	private static final String MONETIZATION_SERVER_INFORMED = "monetization_server_informed";
	private static final String APPLICATION_SERVER_INFORMED = "application_server_informed";
	private static final String INFORMED_ABOUT_MONEY_CHARGED = "android_application_informed_about_money_charged";
	private static final String INFORMED_ABOUT_CONFIRMATION = "android_application_informed_about_confirmation";

	private final SQLiteDatabase database;

	public TransactionStorageDbAdapter(Context context) {
		// The adapter keeps this one database handle for all its calls.
		database = new TransactionStorageSQLHelper(context).getDatabase();
	}

	/**
	 * (false, false) gives all transactions; aIsMoneyChargedFailed keeps the charged ones the application was
	 * not told about; aIsConfirmationFailed keeps the ones confirmed by the server that the application was not
	 * told about.
	 */
	public List<TransactionRecordInfo> getTransactions(boolean aIsMoneyChargedFailed, boolean aIsConfirmationFailed) {
		// A null selection leaves the query unfiltered, which is how (false, false) returns every
		// row.
		String selection = null;
		if (aIsMoneyChargedFailed) {
			selection = MONEY_CHARGED + " = 1 AND " + INFORMED_ABOUT_MONEY_CHARGED + " = 0";
		}
		if (aIsConfirmationFailed) {
			String confirmationFailed = APPLICATION_SERVER_INFORMED + " = 1 AND " + INFORMED_ABOUT_CONFIRMATION + " = 0";
			// With both flags true the two conditions are joined by AND, so a row needs
			// money_charged 1, android_application_informed_about_money_charged 0,
			// application_server_informed 1 and android_application_informed_about_confirmation 0.
			selection = selection == null ? confirmationFailed : selection + " AND " + confirmationFailed;
		}
		return query(selection, null);
	}

	public TransactionRecordInfo findByTransactionId(String aTransactionId) {
		List<TransactionRecordInfo> records = query("transaction_id = ?", new String[] { aTransactionId });
		// Rows come ordered by id, so a transaction id stored twice gives the earlier row.
		return records.isEmpty() ? null : records.get(0);
	}

	public void updateProperty(int aId, String aColumn, boolean aValue) {
		ContentValues values = new ContentValues();
		values.put(aColumn, aValue ? 1 : 0);
		// The id is bound as text; when no row has it, nothing changes and nothing is reported.
		database.update(TransactionStorageSQLHelper.TRANSACTION_LIST, values, "id = ?",
				new String[] { String.valueOf(aId) });
	}

	public void resetAllConfirmations() {
		ContentValues values = new ContentValues();
		values.put(INFORMED_ABOUT_CONFIRMATION, 0);
		database.update(TransactionStorageSQLHelper.TRANSACTION_LIST, values, null, null);
	}

	public long addTransactionRecord(PaymentMethod aPaymentMethod, String aTransactionId, String aProductName,
			String aMetaInfo, boolean aMoneyCharged, boolean aMonetizationServerInformed,
			boolean aApplicationServerInformed, boolean aAndroidInformedMoneyCharged,
			boolean aAndroidInformedConfirmation, Date aEventDate) {
		ContentValues values = new ContentValues();
		values.put("payment_method", aPaymentMethod.getCode());
		values.put("transaction_id", aTransactionId);
		values.put("product_name", aProductName);
		values.put("meta_info", aMetaInfo);
		values.put(MONEY_CHARGED, aMoneyCharged ? 1 : 0);
		values.put(MONETIZATION_SERVER_INFORMED, aMonetizationServerInformed ? 1 : 0);
		values.put(APPLICATION_SERVER_INFORMED, aApplicationServerInformed ? 1 : 0);
		values.put(INFORMED_ABOUT_MONEY_CHARGED, aAndroidInformedMoneyCharged ? 1 : 0);
		values.put(INFORMED_ABOUT_CONFIRMATION, aAndroidInformedConfirmation ? 1 : 0);
		// Formatted in the device's default time zone; this fixed-width form sorts by time as
		// plain text.
		values.put("event_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(aEventDate));
		// Returns the new row id, or -1 when SQLite rejects the insert.
		return database.insert(TransactionStorageSQLHelper.TRANSACTION_LIST, null, values);
	}

	public void monetizationServerInformed(long aId) {
		// The long id is narrowed to int to fit updateProperty.
		updateProperty((int) aId, MONETIZATION_SERVER_INFORMED, true);
	}

	public void applicationServerInformed(long aId) {
		updateProperty((int) aId, APPLICATION_SERVER_INFORMED, true);
	}

	private List<TransactionRecordInfo> query(String aSelection, String[] aSelectionArgs) {
		List<TransactionRecordInfo> result = new ArrayList<TransactionRecordInfo>();
		Cursor cursor = database.query(TransactionStorageSQLHelper.TRANSACTION_LIST,
				new String[] { "id", "transaction_id", "meta_info" }, aSelection, aSelectionArgs, null, null, "id");
		try {
			while (cursor.moveToNext()) {
				// Index 0 is id, 1 is transaction_id and 2 is meta_info, following the projection.
				TransactionInfo info = new TransactionInfo(cursor.getString(1), cursor.getString(2));
				result.add(new TransactionRecordInfo(cursor.getInt(0), info));
			}
		} finally {
			cursor.close();
		}
		return result;
	}
}
