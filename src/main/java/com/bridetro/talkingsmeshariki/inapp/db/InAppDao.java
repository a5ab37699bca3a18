package com.bridetro.talkingsmeshariki.inapp.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridetro.talkingsmeshariki.utils.StringUtils;

/**
 * Data access object for the SQLite database
 */
public class InAppDao {
	private static final String DB_TABLE_NAME = "samsung_inapps";
	
	private String[] columns = { 
			"_id", 
			"group_id", 
			"inapp_id", 
			"product_name"
	};
	
	private String[] idColumns = { 
			"_id"
	};
	
	private SQLiteDatabase database;
	private InAppDbHelper helper;

	public InAppDao(Context context) {
		helper = new InAppDbHelper(context);
	}

	/**
	 * Must be called before any lookup. close() closes the helper's database, so a later lookup
	 * needs open() again.
	 */
	public void open() {
		database = helper.getWritableDatabase();
	}

	public void close() {
		helper.close();
	}

	/**
	 * Returns the row assigned to productName. If there is none, it claims the first free row,
	 * writes the name into it and reads it back, so each name keeps the row it first got. Returns
	 * null if the row read back has an empty product name, or if no free row is left.
	 */
	public InAppProduct findByProductName(String productName) {
		
		ContentValues values = new ContentValues();
		values.put("product_name", productName);		
		Cursor inappCursor = database.query(DB_TABLE_NAME, columns,
				"product_name = ?", new String[] { productName }, null, null, null);
		
		// We found the app in the database.
		if (inappCursor != null && inappCursor.getCount() > 0) {

		    // App found. Return the resource.
			inappCursor.moveToFirst(); 
            InAppProduct inapp = readProduct(inappCursor);
		    inappCursor.close();			
			return inapp;
		}
		else {
			if (inappCursor != null) {
				inappCursor.close();
			}
			// We did NOT find the product in the database, so take the next un-used row
			// and assign it to this product.
			ContentValues reqValues = new ContentValues();
			reqValues.put("product_name", productName);
			
			// Free rows are the ones this selector matches. The first one in the query's result
			// order is taken.
			Cursor freeResCursor = database.query(DB_TABLE_NAME, idColumns,
					("product_name = '" + '"' + '"' + "'"),
					null, null, null, null);
            
			// take the first free row; with none left the name gets no product
			if (!freeResCursor.moveToFirst()) {
				freeResCursor.close();
				return null;
			}
            long id = freeResCursor.getLong(0);
            freeResCursor.close();
            
            // The id comes from the database as a long, so concatenating it keeps the clause
            // numeric.
            database.update(DB_TABLE_NAME, reqValues, "_id=" + id, null);	
			
            Cursor cursor = database.query(DB_TABLE_NAME, columns,
					"product_name = ?", new String[] { productName }, null, null, null);
            cursor.moveToFirst();
            InAppProduct product = readProduct(cursor);
            cursor.close();
            
			return product;
		}
	}

	/**
	 * Expects a cursor positioned on a row holding the columns in `columns`. Column 0 is _id
	 * because it comes first in that array.
	 */
	private InAppProduct readProduct(Cursor cursor) {
		String groupId = cursor.getString(cursor.getColumnIndex("group_id"));
		String inappId = cursor.getString(cursor.getColumnIndex("inapp_id"));
		String productName = cursor.getString(cursor.getColumnIndex("product_name"));
		if (StringUtils.isEmpty(productName)) {
			return null;
		}
		InAppProduct inapp = new InAppProduct();
		inapp.setId(cursor.getLong(0));
		inapp.setGroupId(groupId);
		inapp.setInappId(inappId);
		inapp.setProductName(productName);
		return inapp;
	}


}
