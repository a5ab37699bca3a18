/*
 * Keeps the offerwall XML file in the app's external files directory and turns it into a map of
 * OfferItem keyed by item id. load parses the file, if present, under a lock on the class.
 * replaceStorage swaps in a downloaded file under the same lock and records its modification time
 * in private preferences, which getLastModified reads back. Replacing the file does not reparse
 * it, so items change only on a later load.
 */
package com.bridetro.talkingsmeshariki.offerwall;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.content.BitmapCache;
import com.bridetro.talkingsmeshariki.utils.Logger;

public class OfferwallStorage {
	private static final String TAG = OfferwallStorage.class.getSimpleName();
	private static final String KEY_LAST_MODIFIED = "key_last_modified"; 
	
	private File directory;
	private String fileName;
	private SharedPreferences preferences;
	private String referal;
	/**
	 * Replaced as a whole only when a parse reaches the offerwall end tag, so a failed parse
	 * leaves the previous map in place. getItems hands out this map itself.
	 */
	private HashMap<String,OfferItem> items;
	private Context context;
		
	public OfferwallStorage(Context ctx) {
		this.context = ctx;
		this.directory = ctx.getExternalFilesDir(null);
		this.fileName = ctx.getString(R.string.offerwall_filename);
		this.items = new HashMap<String,OfferItem>();
		this.preferences = ctx.getSharedPreferences("offerwall_storage_preferences", Context.MODE_PRIVATE);
	}	
	
	public void load(){				
		Logger.verbose(TAG, "loadFromFile");
		File file = new File(this.directory, this.fileName);
		if (!file.exists()) {
			Logger.verbose(TAG, "loadFromFile: file DOES NOT exists yet");
		} else {
			synchronized (OfferwallStorage.class) {							
				try {
					parseFile();
				} catch (Exception e) {					
					Logger.warnThrowable(TAG, "loadFromFile: ", e);
				}																								
			}			
		}		
	}	
	
	/**
	 * Expects a root offerwall element holding only item elements; any other start or end tag
	 * throws IllegalArgumentException. Whitespace text events fall through the switch.
	 */
	private void parseFile() throws IOException, XmlPullParserException{		
		int eventType = -1;
		String tagName = null;
		BitmapCache bitmapCache = new BitmapCache(this.context);
		
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();

		File sourceFile = getFile();		
					
		FileInputStream input = new FileInputStream(sourceFile);
		try {
		parser.setInput(input, "utf-8");
		eventType = parser.getEventType();
		HashMap<String, OfferItem> items = null;
		
		while (eventType != XmlPullParser.END_DOCUMENT){			
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;				
			case XmlPullParser.START_TAG:
				tagName = parser.getName();
				if(tagName.equalsIgnoreCase("offerwall")){
					referal = parser.getAttributeValue(null, "referal");
					items = new HashMap<String, OfferItem>();
				}else if(tagName.equalsIgnoreCase("item")){
					// OfferItem.parse consumes the item through its end tag, so the loop's next
					// call moves past it. The root referal attribute serves as the default
					// template for items without their own.
					OfferItem item = OfferItem.parse(this.context, parser, this.referal);
					// only items whose banner is available are kept
					if(item != null){
						if(bitmapCache.getBitmap(item.getBannerLink()) != null){
							items.put(item.getItemId(), item);
						}
					}
				}else{
					throw new IllegalArgumentException("Unexpected start tag " + tagName);
				}
				break;					
			case XmlPullParser.END_TAG:
				tagName = parser.getName();		
				if(tagName.equalsIgnoreCase("offerwall")){
					this.items = items;
				}else if(!tagName.equalsIgnoreCase("item")){					
					throw new IllegalArgumentException("Unexpected end tag " + tagName);
				}
				break;
			}			
			eventType = parser.next();          
		}
		} finally {
			input.close();
		}

		if(this.items == null){
			this.items = new HashMap<String, OfferItem>();
		}
		Logger.verboseFormatted(TAG, "parseOfferwall: offerwall items count = %d", this.items.size());
	}
	
	public File getFile(){
		return new File(directory, fileName);
	}

	/**
	 * Renames the working file to a backup and moves the source into its place. It then deletes
	 * the backup, stamps the new file's time and returns true. If the move fails, the backup is
	 * renamed back and false is returned. With no source file the backup is restored and the
	 * result is still true. A missing working file skips the backup step.
	 */
	public boolean replaceStorage(File source, Calendar lastModified) {
		Logger.verbose(TAG, "updateStorage");
		
		boolean success = false;		
		synchronized (OfferwallStorage.class) {		

			String backupFileName = String.format("OfferWallStorage-temp-%s.part", this.fileName);
			File backupFile = new File(this.directory, backupFileName);
			
			File working = getFile();
			
			if(!working.exists() || working.renameTo(backupFile)){								
				if (!source.exists() || source.renameTo(working)) {
					Logger.verbose(TAG, "updateStorage: renamed temp file to working one");						
					if (working.exists()) {
						boolean oldFileDeleted = backupFile.delete();
						Logger.verboseFormatted(TAG, "updateStorage: oldFileDeleted=%b", oldFileDeleted);
						Logger.verboseFormatted(TAG, "updateStorage: new file modified=%s", DateFormat.format("yyy-MMM-dd hh:mm:ss aa", lastModified));
						working.setLastModified(lastModified.getTimeInMillis());
						preferences.edit().putLong(KEY_LAST_MODIFIED, lastModified.getTimeInMillis()).commit();
					}else{
						boolean renamed = backupFile.renameTo(working);
						Logger.verboseFormatted(TAG, "updateStorage: renaming back the old file=%b", renamed);
					}
					success = true;
				}else{
					Logger.warn(TAG, "updateStorage: failed renamed temp file to working one");
					backupFile.renameTo(working);
				}				
			}else{
				Logger.warn(TAG, "updateStorage: failed renamed current file");
			}			
		}		
		return success;
	}

	public Map<String, OfferItem> getItems(){
		return this.items;
	}

	public Calendar getLastModified(){
		Calendar calendar;
		// -1 marks that no replacement has been recorded yet, which yields null.
		long millis = this.preferences.getLong(KEY_LAST_MODIFIED, -1);
		if(millis == -1){
			calendar = null;
		}else{
			calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			calendar.setTimeInMillis(millis);
		}
		return calendar;
	}
}
