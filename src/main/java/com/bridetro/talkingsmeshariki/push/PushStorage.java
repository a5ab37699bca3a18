package com.bridetro.talkingsmeshariki.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.utils.Logger;
import com.bridetro.youtube.util.AppInfo;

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

public class PushStorage {
	private static final String tag = PushStorage.class.getSimpleName();
	
	//the directory for stored pushes
	private File storageDir; 
	//the name of the working pushes file
	private String fileName;
	//loaded pushes
	private HashMap<String, PushEntry> pushes;
	//preferences for storing miscellaneous things
	private SharedPreferences preferences;
	private final int appVersionCode;
	
	public PushStorage(Context context) {
		storageDir = context.getExternalFilesDir(null);
		fileName = context.getString(R.string.file_name_pushes);
		pushes = new HashMap<String, PushEntry>();
		preferences = context.getSharedPreferences("push_storage_preferences", Context.MODE_PRIVATE);
		appVersionCode = new AppInfo(context).getVersionCode();
	}
	
	/**
	 * 
	 * Loads pushes from the working file if it exists
	 */
	public void loadFromFile() {
		Logger.verbose(tag, "loadFromFile");
		File workingFile = new File(storageDir, fileName);
		if (!workingFile.exists()) {
			Logger.verbose(tag, "loadFromFile: file DOES NOT exists yet");
			return;
		}
		
		synchronized (PushStorage.class) {
			try {
				parsePushes();
			} catch (Exception e) {
				Logger.warnThrowable(tag, "loadFromFile: ", e);
			}
		}
	}
	
	private void parsePushes() throws IOException, XmlPullParserException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();
		File workingFile = getFile();
		FileInputStream input = new FileInputStream(workingFile);
		try {
		parser.setInput(input, "utf-8");
		int eventType = parser.getEventType();

		HashMap<String, PushEntry> newPushes = null;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				String tagName = parser.getName();
				if (tagName.equalsIgnoreCase("pushes")) {
					newPushes = new HashMap<String, PushEntry>();
				} else if (tagName.equalsIgnoreCase("push")) {
					PushEntry push = PushEntry.parse(parser, appVersionCode);
					if (push != null) {
						if (push.getMinVersion() <= appVersionCode && appVersionCode <= push.getMaxVersion()) {
							newPushes.put(push.getId(), push);
						} else {
							Logger.verboseFormatted(tag,
									"parsePushes: skipping push %s, minVersion=%d, maxVersion=%d, mAppVersionCode=%d", 
									push.getId(), push.getMinVersion(), push.getMaxVersion(), appVersionCode);
						}
					}
				} else {
					throw new IllegalArgumentException("Unexpected start tag " + tagName);
				}
				break;
			case XmlPullParser.END_TAG:
				tagName = parser.getName();
				if (tagName.equalsIgnoreCase("pushes")) {
					pushes = newPushes;
				} else if (tagName.equalsIgnoreCase("push")) {
					//do nothing
				} else {
					throw new IllegalArgumentException("Unexpected end tag " + tagName);
				}
				break;
			}
			eventType = parser.next();
		}
		} finally {
			input.close();
		}
		if (pushes == null) {
			pushes = new HashMap<String, PushEntry>();
		}
		Logger.verboseFormatted(tag, "parsePushes: pushes count=%d", pushes.size());
	}

	public File getFile() {
		return new File(storageDir, fileName);
	}
	
	/**
	 * 
	 * @param tempFile - the file to which downloaded pushes are saved. 
	 * Its name should be different from the {@link #fileName} value.
	 * @param fileTime - the last modified time of the remote file. It is used
	 * to set last modified time of the work file and obtain the time next time.
	 * The time is stored only if the new file was put in place.
	 * @return {@code true} if no renaming failed (problems of deleting the old file
	 * are ignored), {@code false} if a renaming failed. If {@code false} is
	 * returned there may be old file in the storage after corresponding error messages.
	 */
	public boolean updateStorage(File tempFile, Calendar fileTime) {
		Logger.verbose(tag, "updateStorage");
		
		synchronized (PushStorage.class) {
			String oldName = String.format("PushStorage-temp-%s.part", fileName); 
			File oldFile = new File(storageDir, oldName);
			File currentFile = getFile();
			boolean useNewFile = false;
			if (currentFile.exists() && !currentFile.renameTo(oldFile)) {
				Logger.warn(tag, "updateStorage: failed renamed current file");
			} else if (tempFile.exists() && !tempFile.renameTo(currentFile)) {
				Logger.warn(tag, "updateStorage: failed renamed temp file to working one");
				//let's try to rollback
				oldFile.renameTo(currentFile);
			} else {
				Logger.verbose(tag, "updateStorage: renamed temp file to working one");
				useNewFile = true;
				if (currentFile.exists()) { //the new file is in place
					boolean deleted = oldFile.delete(); //we can delete the old one
					Logger.verboseFormatted(tag, "updateStorage: oldFileDeleted=%b", deleted);
					Logger.verboseFormatted(tag, "updateStorage: new file modified=%s", 
							DateFormat.format("yyy-MMM-dd hh:mm:ss aa", fileTime));
					//set last modified time to the working file
					currentFile.setLastModified(fileTime.getTimeInMillis());
					preferences.edit()
						.putLong("key_last_modified", fileTime.getTimeInMillis()).commit();
				} else {
					boolean renamed = oldFile.renameTo(currentFile);
					Logger.verboseFormatted(tag, "updateStorage: renaming back the old file=%b", renamed);
				}
			}
			
			return useNewFile;
		}
	}

	/**
	 * Returns correctly parsed pushes
	 * @return pushes
	 */
	public Map<String, PushEntry> getPushes() {
		return pushes;
	}

	/**
	 * Returns the last-modified time stored by the last storage update that put a new file in place.
	 * @return the last-modified date or {@code null} if the date hasn't been set yet.
	 */
	public Calendar getLastModified() {
		long millis = preferences.getLong("key_last_modified", -1);
		Calendar result = null;
		if (millis != -1) {
			result = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			result.setTimeInMillis(millis);
		}
		return result;
	}
}
