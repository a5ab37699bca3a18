/*
 * Creates and seeds the inapp.db file that InAppDao queries. onCreate runs a table-creation
 * statement and then insert statements, all read as SQL text from string resources, so the schema
 * and seed rows are defined in resources. An upgrade drops the table and rebuilds it, discarding
 * any product names already written into its rows.
 */
package com.bridetro.talkingsmeshariki.inapp.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.utils.Logger;

public class InAppDbHelper extends SQLiteOpenHelper {

	private static final String TAG = InAppDbHelper.class.getSimpleName();
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on the next open, which rebuilds the
	 * table from scratch.
	 */
	private static final int DB_VERSION = 1;
	private static final String DB_NAME = "inapp.db";
	/**
	 * Needed to resolve the SQL string resources when the database is created.
	 */
	private Context context;

	public InAppDbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
	}

	/**
	 * SQLiteOpenHelper calls this only when inapp.db does not exist yet. The create statement must
	 * run first so the inserts have a table to fill, and the rows inserted here are the ones
	 * InAppDao later reads and assigns by product name.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(context.getString(R.string.dbQueryCreate));
		db.execSQL(context.getString(R.string.dbQueryInsert1));
		db.execSQL(context.getString(R.string.dbQueryInsert2));
		db.execSQL(context.getString(R.string.dbQueryInsert3));
		db.execSQL(context.getString(R.string.dbQueryInsert4));
		db.execSQL(context.getString(R.string.dbQueryInsert5));
		db.execSQL(context.getString(R.string.dbQueryInsert6));
		db.execSQL(context.getString(R.string.dbQueryInsert7));
		db.execSQL(context.getString(R.string.dbQueryInsert8));
		db.execSQL(context.getString(R.string.dbQueryInsert9));
		db.execSQL(context.getString(R.string.dbQueryInsert10));
		db.execSQL(context.getString(R.string.dbQueryInsert11));
		db.execSQL(context.getString(R.string.dbQueryInsert12));
		db.execSQL(context.getString(R.string.dbQueryInsert13));
		db.execSQL(context.getString(R.string.dbQueryInsert14));
		db.execSQL(context.getString(R.string.dbQueryInsert15));
		db.execSQL(context.getString(R.string.dbQueryInsert16));
		db.execSQL(context.getString(R.string.dbQueryInsert17));
		db.execSQL(context.getString(R.string.dbQueryInsert18));
		db.execSQL(context.getString(R.string.dbQueryInsert19));
		db.execSQL(context.getString(R.string.dbQueryInsert20));
		db.execSQL(context.getString(R.string.dbQueryInsert21));
		db.execSQL(context.getString(R.string.dbQueryInsert22));
		db.execSQL(context.getString(R.string.dbQueryInsert23));
		db.execSQL(context.getString(R.string.dbQueryInsert23));
		db.execSQL(context.getString(R.string.dbQueryInsert23));
		db.execSQL(context.getString(R.string.dbQueryInsert24));
		db.execSQL(context.getString(R.string.dbQueryInsert25));
		db.execSQL(context.getString(R.string.dbQueryInsert26));
		db.execSQL(context.getString(R.string.dbQueryInsert27));
		db.execSQL(context.getString(R.string.dbQueryInsert28));
		db.execSQL(context.getString(R.string.dbQueryInsert29));
		db.execSQL(context.getString(R.string.dbQueryInsert30));
		db.execSQL(context.getString(R.string.dbQueryInsert31));
		db.execSQL(context.getString(R.string.dbQueryInsert32));
		db.execSQL(context.getString(R.string.dbQueryInsert33));
	}

	/**
	 * Drops the table and creates it anew.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.warn(
				TAG,
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		// This is the same table name InAppDao queries, and onCreate then recreates and reseeds it
		// within the same upgrade.
		db.execSQL("DROP TABLE IF EXISTS samsung_inapps");
		onCreate(db);
	}

}
