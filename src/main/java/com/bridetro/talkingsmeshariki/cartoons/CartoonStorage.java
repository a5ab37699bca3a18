/*
 * Serves cartoon rows as MatrixCursors built from the movies.json array under the app's external
 * "cartoons" directory. Each row joins a JSON entry with a purchase/download status kept in
 * encrypted preferences under that cartoon's id. Every query re-reads and re-parses the file, then
 * maps entries to rows in COLUMNS order. updateCartoonStatus writes statuses and clearStatuses
 * wipes them. Downloaded videos sit beside the JSON file as "<id>.mp4".
 */
package com.bridetro.talkingsmeshariki.cartoons;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.bridetro.talkingsmeshariki.preferences.EncryptedPreferences;
import com.bridetro.talkingsmeshariki.utils.Logger;
import com.bridetro.talkingsmeshariki.utils.StringUtils;
import com.bridetro.youtube.util.AppInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartoonStorage {
	private static final String LOG_TAG = CartoonStorage.class.getSimpleName();
	/**
	 * Column order fixes the indices the row builders fill and getDownloadedCartoons reads (index
	 * 9 is "downloaded"). Reordering or inserting a column means changing all three places.
	 */
	private static final String[] COLUMNS = {
		"id", //$NON-NLS-1$
		"header_ru", //$NON-NLS-1$
		"header_en", //$NON-NLS-1$
		"description_ru", //$NON-NLS-1$
		"description_en", //$NON-NLS-1$
		"size", //$NON-NLS-1$
		"price_ru", //$NON-NLS-1$
		"price_en", //$NON-NLS-1$
		"purchased", //$NON-NLS-1$
		"downloaded", //$NON-NLS-1$
		"_count", //$NON-NLS-1$
		"_id", //$NON-NLS-1$
	};
	
	private final Context context;
	/**
	 * Holds one status string per cartoon id. A missing or empty value reads as NONE.
	 */
	private final EncryptedPreferences preferences;
	
	public CartoonStorage(Context context) {
		// Keeps the application context rather than the caller's, so holding this storage does not
		// hold an activity.
		this.context = context.getApplicationContext();
		this.preferences = new EncryptedPreferences(this.context, "cartoon_preferences"); //$NON-NLS-1$
	}
	
	public boolean ensureDirectory() {
		// Returns true when the directory already exists or mkdirs creates it, and false when
		// creation fails.
		boolean result = false;
		File targetDir = getCartoonsDirectory();
		if(!targetDir.exists()) {
			result = targetDir.mkdirs();
		} else {
			result = true;
		}
		return result;
	}
	
	private File getCartoonsDirectory() {
		File externalFilesDir = context.getExternalFilesDir(null);
		return new File(externalFilesDir, "cartoons"); //$NON-NLS-1$
	}
	
	public File getMoviesJsonFile() {
		File baseDir = getCartoonsDirectory();
		return new File(baseDir, "movies.json"); //$NON-NLS-1$
	}
	
	public Cursor getAllCartoons() {
		// An unreadable or unparsable file gives an empty cursor. A malformed entry drops only its
		// own row.
		MatrixCursor c = new MatrixCursor(COLUMNS);
		JSONArray jsonArray = readCartoonsJson();
		if (jsonArray != null) {
			for(int i = 0; i < jsonArray.length(); i++) {
				Object[] values = buildCartoonValues(jsonArray, i);
				if (values != null) {
					c.addRow(values);
				}
			}
		}
		return c;
	}
	
	public Cursor getDownloadedCartoons() {
		// Keeps only rows whose status is DOWNLOADED. A purchased-only cartoon is left out.
		MatrixCursor c = new MatrixCursor(COLUMNS);
		JSONArray jsonArray = readCartoonsJson();
		if (jsonArray != null) {
			for(int i = 0; i < jsonArray.length(); i++) {
				Object[] values = buildCartoonValues(jsonArray, i);
				// column 9 is "downloaded"
				if ((values != null) && ((Boolean)values[9])) {
					c.addRow(values);
				}
			}
		}
		return c;
	}

	private Object[] buildCartoonValues(JSONArray jsonArray, int position) {
		// Returns null when any string field is missing or "size" is not an integer. Example:
		// entry at position 4 with id "12", size "3500" and stored PURCHASED gives purchased true,
		// downloaded false and _count 4.
		Object[] values = new Object[COLUMNS.length];
		try {
			JSONObject cartoonObject = jsonArray.getJSONObject(position);
			String id = cartoonObject.getString("id"); //$NON-NLS-1$
			String statusValue = preferences.getString(id, null);
			CartoonStatus status = (StringUtils.isEmpty(statusValue)) ? CartoonStatus.NONE : CartoonStatus.fromValue(statusValue);
			
			// col advances once per assignment, so the steps below must stay in COLUMNS order.
			// _count takes the array position and _id is always 0.
			int col = 0;
			
			//"id"
			values[col++] = id;

			//"header_ru"
			values[col++] = cartoonObject.getString("header_ru"); //$NON-NLS-1$

			//"header_en"
			values[col++] = cartoonObject.getString("header_en"); //$NON-NLS-1$

			//"description_ru"
			values[col++] = cartoonObject.getString("description_ru"); //$NON-NLS-1$

			//"description_en"
			values[col++] = cartoonObject.getString("description_en"); //$NON-NLS-1$

			//"size"
			values[col++] = Integer.parseInt(cartoonObject.getString("size")); //$NON-NLS-1$

			//"price_ru"
			values[col++] = cartoonObject.getString("price_ru"); //$NON-NLS-1$

			//"price_en"
			values[col++] = cartoonObject.getString("price_en"); //$NON-NLS-1$

			// "purchased"
			if(id.equalsIgnoreCase("-")){
				// An id of "-" always reads as purchased, whatever is stored. Its downloaded flag
				// still follows the stored status.
				values[col++] = true;
			} else {
				// Any stored status other than NONE, DOWNLOADED included, counts as purchased.
				values[col++] = (status == CartoonStatus.NONE) ? false : true;
			}
				
			// "downloaded"
			values[col++] = (status == CartoonStatus.DOWNLOADED) ? true : false;

			//"_count"
			values[col++] = Integer.valueOf(position);
 			
			//"_id"
			values[col++] = Integer.valueOf(0);
		} catch (NumberFormatException e) {
			// Both failure kinds null the whole row, which the callers skip.
			Logger.warnThrowable(LOG_TAG, "buildCartoonValues: ", e); //$NON-NLS-1$
			values = null;
		} catch (JSONException e) {
			Logger.warnThrowable(LOG_TAG, "buildCartoonValues: ", e); //$NON-NLS-1$
			values = null;
		}
		return values;
	}
	
	/**
	 * The cartoon id is the URI's last path segment. Only true values write anything, and
	 * downloaded wins when both are true. So {purchased:true} stores PURCHASED and returns true,
	 * while {downloaded:false} changes nothing and returns false.
	 */
	public boolean updateCartoonStatus(Uri uri, ContentValues values) {
		String cartoonId = uri.getLastPathSegment();
		Boolean purchased = null;
		if (values.containsKey("purchased")) { //$NON-NLS-1$
			purchased = values.getAsBoolean("purchased"); //$NON-NLS-1$
		}
		Boolean downloaded = null;
		if (values.containsKey("downloaded")) { //$NON-NLS-1$
			downloaded = values.getAsBoolean("downloaded"); //$NON-NLS-1$
		}
		
		boolean result = false;
		if((purchased == null) && (downloaded == null)) {
			Logger.warn(LOG_TAG, "updateCartoonStatus: all content values null!!");
		} else if((downloaded != null) && (downloaded == true)){
			// commit writes synchronously, so a query that follows sees the new status.
			preferences.edit().putString(cartoonId, CartoonStatus.DOWNLOADED.getValue()).commit();
			result = true;
		} else if((purchased != null) && (purchased == true)){
			preferences.edit().putString(cartoonId, CartoonStatus.PURCHASED.getValue()).commit();
			result = true;
		}
		
		return result;
	}
	
	public Cursor queryCartoon(Uri uri) {
		// Gives a one-row cursor on a case-insensitive id match, and otherwise an empty cursor.
		// Its _count is the entry's index in the full array.
		String cartoonId = uri.getLastPathSegment();
		MatrixCursor c = new MatrixCursor(COLUMNS);
		JSONArray jsonArray = readCartoonsJson();
		if (jsonArray != null) {
			Object[] values = findCartoonValues(cartoonId, jsonArray);
			if (values != null) {
				c.addRow(values);
			}
		}
		return c;
	}
	
	/**
	 * Stops at the first id that matches ignoring case. A malformed entry before the match ends
	 * the search and returns null. No match also returns null.
	 */
	private Object[] findCartoonValues(String cartoonId, JSONArray jsonArray) {
		Object[] values = null;
		try {
			for(int i = 0; i < jsonArray.length(); i++) {
				JSONObject cartoonObject = jsonArray.getJSONObject(i);
				String id = cartoonObject.getString("id"); //$NON-NLS-1$
				if(cartoonId.equalsIgnoreCase(id)) {
					values = new Object[COLUMNS.length];
					String statusValue = preferences.getString(id, null);
					CartoonStatus status = (StringUtils.isEmpty(statusValue)) ? CartoonStatus.NONE : CartoonStatus.fromValue(statusValue);
					
					int col = 0;
					
					//"id"
					values[col++] = id;
		
					//"header_ru"
					values[col++] = cartoonObject.getString("header_ru"); //$NON-NLS-1$
		
					//"header_en"
					values[col++] = cartoonObject.getString("header_en"); //$NON-NLS-1$
		
					//"description_ru"
					values[col++] = cartoonObject.getString("description_ru"); //$NON-NLS-1$
		
					//"description_en"
					values[col++] = cartoonObject.getString("description_en"); //$NON-NLS-1$
		
					//"size"
					values[col++] = Integer.parseInt(cartoonObject.getString("size")); //$NON-NLS-1$
		
					//"price_ru"
					values[col++] = cartoonObject.getString("price_ru"); //$NON-NLS-1$
		
					//"price_en"
					values[col++] = cartoonObject.getString("price_en"); //$NON-NLS-1$
		
					// "purchased"
					if(id.equalsIgnoreCase("-")){
						values[col++] = true;
					} else {
						values[col++] = (status == CartoonStatus.NONE) ? false : true; 
					}
						
					// "downloaded"
					values[col++] = (status == CartoonStatus.DOWNLOADED) ? true : false;
		
					//"_count"
					values[col++] = Integer.valueOf(i);
		 			
					//"_id"
					values[col++] = Integer.valueOf(0);
					break;
				}
			}
		} catch (NumberFormatException e) {
			Logger.warnThrowable(LOG_TAG, "buildCartoonValues: ", e); //$NON-NLS-1$
			values = null;
		} catch (JSONException e) {
			Logger.warnThrowable(LOG_TAG, "buildCartoonValues: ", e); //$NON-NLS-1$
			values = null;
		}
		return values;
	}
	
	private JSONArray readCartoonsJson() {
		// Returns null for a missing file, a read error or invalid JSON, each logged. The stream
		// is closed in finally, and a failing close is ignored.
		JSONArray jsonArray = null;
		File jsonFile = getMoviesJsonFile();
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(jsonFile);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] b = new byte[256]; 
			int bytesRead;
			while ((bytesRead = inputStream.read(b)) != -1) {
				baos.write(b, 0, bytesRead);
			}
			// Decoding only after all chunks are collected keeps multi-byte UTF-8 characters that
			// straddle a 256-byte boundary intact.
			String json = new String(baos.toByteArray(), "UTF-8"); //$NON-NLS-1$
			jsonArray = new JSONArray(json);
		}  catch (FileNotFoundException e) {
			Logger.warnThrowable(LOG_TAG, "buildCartoonsJsonFile: ", e); //$NON-NLS-1$
		} catch (IOException e) {
			Logger.warnThrowable(LOG_TAG, "buildCartoonsJsonFile: ", e); //$NON-NLS-1$
		} catch (JSONException e) {
			Logger.warnThrowable(LOG_TAG, "buildCartoonsJsonFile: ", e); //$NON-NLS-1$
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					//NOP
				}
			}
		}
		
		return jsonArray;
	}

	public File getVideoFile(String id) {
		// Only builds the path in the same directory as movies.json. It does not check that the
		// file exists.
		File baseDir = getCartoonsDirectory();
		return new File(baseDir, id + ".mp4"); //$NON-NLS-1$
	}
	
	public void clearStatuses(AppInfo appInfo) {
		// Acts only in debuggable builds. It removes every stored status, so each cartoon except
		// "-" reads as not purchased.
		if (appInfo.isDebuggable()) {
			preferences.edit().clear().commit();
		}
	}
	
	public static String getVideoUrl(String id) {
		// Puts the id into a fixed remote address pattern for the video.
		return String.format("http://media.example/3dcartoons/sVideo/%s.mp4", id); //$NON-NLS-1$
	}
	
	public static String getLogoUrl(String id) {
		// Same pattern as getVideoUrl, pointing at the PNG logo.
		return String.format("http://media.example/3dcartoons/sLogo/%s.png", id); //$NON-NLS-1$
	}
}
