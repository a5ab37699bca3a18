/*
 * Shares one InAppDao across the process, created under double-checked locking on a volatile
 * field, so the Context from the first getInstance call is the one kept.
 */
package com.bridetro.talkingsmeshariki.inapp.db;

import android.content.Context;

/**
 * Loads data from the SQLite database on demand
 */
public class InAppDatabase {

	private static volatile InAppDatabase instance = null;
	private Context context;
	private InAppDao dao;

	private InAppDatabase(Context context) {
		this.context = context;
		dao = new InAppDao(context);
	}

	public static InAppDatabase getInstance(Context context) {
		InAppDatabase localInstance = instance;
		if (localInstance == null) {
			synchronized (InAppDatabase.class) {
				localInstance = instance;
				if (localInstance == null) {
					instance = localInstance = new InAppDatabase(
							context);
				}
			}
		}
		return localInstance;
	}

	/**
	 * Opens the database, looks the name up and closes it again on every call.
	 */
	public InAppProduct findProduct(String productName) {
		dao.open();
		InAppProduct product = dao.findByProductName(productName);
		dao.close();
		return product;
	}

}
