/*
 * Opens donate.db and creates its single table on first use. Rows are written through insertData
 * or cleared with deleteAllSuperTariffs, and the two finders turn the first matching row into a
 * SuperTariff. Raising DB_VERSION makes onUpgrade drop the table, so every stored tariff is lost
 * until it is inserted again.
 */
package net.wellevo.lib.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import net.wellevo.lib.PaymentMethod;
import net.wellevo.lib.SuperTariff;

/**
 * Local copy of the super tariffs received from the monetization server (see UpdateTariffs).
 */
public class DonateDatabaseHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "donate.db";
	/**
	 * Changing this value runs onUpgrade, which deletes the stored rows.
	 */
	private static final int DB_VERSION = 1;
	private static final String SUPER_TARIFFS = "super_tariffs";

	public DonateDatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + SUPER_TARIFFS + " ( "
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "tariff_id TEXT, "
				+ "title TEXT, "
				+ "google_enabled INTEGER, "
				+ "google_price INTEGER, "
				+ "google_currency TEXT, "
				+ "google_product_id TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + SUPER_TARIFFS);
		onCreate(db);
	}

	/**
	 * The caller picks the table and must use keys that match its columns, such as tariff_id or
	 * google_price.
	 */
	public void insertData(String table, ContentValues values) {
		getWritableDatabase().insert(table, null, values);
	}

	public void deleteAllSuperTariffs() {
		getWritableDatabase().delete(SUPER_TARIFFS, null, null);
	}

	public SuperTariff findSuperTariff(String tariffId) {
		return findBy("tariff_id = ?", tariffId);
	}

	public SuperTariff findSuperTariffByGoogleId(String googleProductId) {
		return findBy("google_product_id = ?", googleProductId);
	}

	/**
	 * Takes the first row the query returns; without an ORDER BY, which of several duplicate rows
	 * that is stays unspecified.
	 */
	private SuperTariff findBy(String selection, String value) {
		Cursor cursor = getReadableDatabase().query(SUPER_TARIFFS, null, selection, new String[] { value },
				null, null, null);
		try {
			// No match gives null rather than an empty SuperTariff.
			if (!cursor.moveToFirst()) {
				return null;
			}
			SuperTariff tariff = new SuperTariff();
			tariff.setTariffId(cursor.getString(cursor.getColumnIndexOrThrow("tariff_id")));
			tariff.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
			SuperTariff.Google google = new SuperTariff.Google();
			// A NULL price column reads as 0 here.
			google.setPrice(cursor.getInt(cursor.getColumnIndexOrThrow("google_price")));
			google.setCurrency(cursor.getString(cursor.getColumnIndexOrThrow("google_currency")));
			google.setGoogleProductId(cursor.getString(cursor.getColumnIndexOrThrow("google_product_id")));
			tariff.setGoogle(google);
			// Availability is derived from the flag: google_enabled 1 adds PAYMENT_METHOD2, and 0
			// leaves the tariff with no payment method added.
			if (cursor.getInt(cursor.getColumnIndexOrThrow("google_enabled")) != 0) {
				tariff.addPaymentMethod(PaymentMethod.PAYMENT_METHOD2);
			}
			return tariff;
		} finally {
			cursor.close();
		}
	}
}
