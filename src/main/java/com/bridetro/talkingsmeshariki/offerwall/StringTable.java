/*
 * Holds localized strings per language code, each language mapping string names to text. It
 * resolves @string\name references against the device's default language, captured at
 * construction. parse builds a table from a locales element. The no-argument constructor gives an
 * empty table with default language "en", against which every key resolves to itself.
 */
package com.bridetro.talkingsmeshariki.offerwall;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class StringTable {
	
	private final HashMap<String, HashMap<String, String>> strings;
	private String defaultLanguage;
	private final Locale locale = Locale.getDefault();
	
	private StringTable(HashMap<String, HashMap<String, String>> strings){
		if(strings == null){
			throw new IllegalArgumentException("arg null");
		}
		this.strings = strings;
	}
	
	/**
	 * Gathers, from each language table, the entry named link; locales without one add nothing.
	 */
	public Object[] getLinks(){
		ArrayList<String> links = new ArrayList<String>();
		for(HashMap<String, String> map : this.strings.values()){
			if(map.containsKey("link")){
				links.add(map.get("link"));
			}
		}
		return links.toArray();
	}
	
	public StringTable(){
		this("en", new HashMap<String, HashMap<String, String>>());
	}
	
	public StringTable(String defaultLanguage, HashMap<String, HashMap<String, String>> strings){
		this(strings);
		this.defaultLanguage = defaultLanguage;		
	}
	
	// Keys of the form "@string\name" are looked up for the current language, else for the default one
	public String resolve(String key){
		String result = key;
		// An empty table, a key without the prefix, or an empty name after the prefix returns the
		// key unchanged.
		if(!this.strings.isEmpty() && result.startsWith("@string\\")){
			String resourceKey = key.replace("@string\\", "");
			if(resourceKey.length() != 0){
				String language = this.locale.getLanguage();
				// The default table is consulted only when no table exists for the current
				// language. With language "ru", tables ru and en, and a name present only in en,
				// the key comes back unchanged.
				if(this.strings.containsKey(language)){
					if(this.strings.get(language).containsKey(resourceKey)){
						result = this.strings.get(language).get(resourceKey);
					}
				}else if(this.strings.containsKey(defaultLanguage)){
					if(this.strings.get(defaultLanguage).containsKey(resourceKey)){
						result = this.strings.get(defaultLanguage).get(resourceKey);
					}
				}
			}
		}		
		return result;
	}
	
	/**
	 * Must be called with the parser on the locales start tag. It reads through the matching end
	 * tag and returns with the parser one event past it. A missing default attribute leaves the
	 * default language null.
	 */
	public static StringTable parse(XmlPullParser parser) throws IOException, XmlPullParserException{
		boolean done = false;		
		String tagName = null;
		
		String stringName = null;
		String stringText = null;
		
		String localeId = null;
		
		String defaultLanguage = null;
		HashMap<String, HashMap<String, String>> localeTables = null;
		
		int eventType = parser.getEventType();
		
		while (!done){
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:				
				break;
			case XmlPullParser.START_TAG:
				tagName = parser.getName();
				if(tagName.equalsIgnoreCase("locales")){
					localeTables = new HashMap<String, HashMap<String, String>>();
					defaultLanguage = parser.getAttributeValue(null, "default");
				}else if(tagName.equalsIgnoreCase("locale")){
					localeId = parser.getAttributeValue(null, "id");
					localeTables.put(localeId, new HashMap<String, String>());
				}else if(tagName.equalsIgnoreCase("string")){
					stringName = parser.getAttributeValue(null, "name");
					stringText = "";
				}
				break;
			case XmlPullParser.TEXT:					
				// Text is appended only while the last start tag was string or link; several text
				// events inside one string are concatenated.
				if("string".equalsIgnoreCase(tagName)){	
					stringText += parser.getText();
				}else if("link".equalsIgnoreCase(tagName)){
					stringText += parser.getText();
				}
				break;
			case XmlPullParser.END_TAG:
				String endTagName = parser.getName();
				if(endTagName.equalsIgnoreCase("locales")){
					done = true;
				}else if(endTagName.equalsIgnoreCase("string")){
					// Stored under the most recent locale id, so a name repeated within one locale
					// keeps the last text.
					localeTables.get(localeId).put(stringName, stringText);
					tagName = null;
				}
				break;
			}
			eventType = parser.next();
		}
		
		return new StringTable(defaultLanguage, localeTables);
	}	
}
