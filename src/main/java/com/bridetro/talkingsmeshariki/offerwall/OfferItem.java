/*
 * Builds one offer from an item element of the offerwall XML. parse reads the element's attributes
 * and lets StringTable consume its nested locales element. It requests each locale link from a
 * BitmapCache, then resolves the description and banner link through that table. An item is
 * returned only when both texts resolved, otherwise null, and the parser is left on the item's end
 * tag for the caller to continue.
 */
package com.bridetro.talkingsmeshariki.offerwall;

import android.content.Context;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.bridetro.talkingsmeshariki.content.BitmapCache;

public class OfferItem {
	private final String itemId;
	private final String description;
	private String bannerLink;
	private final String referal;
	
	private OfferItem(String itemId, String description, String bannerLink, String referal){
		this.itemId = itemId;
		this.description = description;
		this.bannerLink = bannerLink;
		this.referal = referal;
	}
	
	public String getItemId(){
		return itemId;
	}
	
	public String getDescription(){
		return this.description;
	}
	
	/**
	 * The parser must sit on the item start tag, since attributes are read from the current event.
	 * A missing referal attribute is built from the template: for example, template
	 * "ref-offerwall_package_name" with id "pkg.one" gives "ref-pkg.one".
	 */
	public static OfferItem parse(Context context, XmlPullParser parser, String defaultReferal) throws IOException, XmlPullParserException{
		String id = parser.getAttributeValue(null, "id");
		String referal = parser.getAttributeValue(null, "referal");			
		String description = parser.getAttributeValue(null, "description");
		String bannerLink = parser.getAttributeValue(null, "banner_link");
		
		boolean itemEnd = false;
		StringTable table = new StringTable();
		
		BitmapCache cache = new BitmapCache(context);
				
		if(referal == null){
			referal = defaultReferal.replace("offerwall_package_name", id);
		}
		
		while(!itemEnd){
			switch (parser.next()) {
			case XmlPullParser.START_TAG:
				if(parser.getName().equalsIgnoreCase("locales")){
					table = StringTable.parse(parser);
					for(Object o : table.getLinks()){
						cache.getBitmap((String)o);
					}
				}				
				break;
			case XmlPullParser.END_TAG:
				if(parser.getName().equalsIgnoreCase("item")){
					itemEnd = true;
				}
				break;
			}
		}
		
		// Without a locales element the table stays empty and resolve returns both keys unchanged,
		// so the item is dropped.
		String resolvedDescription = table.resolve(description);
		String resolvedBannerLink = table.resolve(bannerLink);
		// the item is kept only when both texts were resolved through the string table
		return (!resolvedDescription.equalsIgnoreCase(description) && !resolvedBannerLink.equalsIgnoreCase(bannerLink)) 
				? new OfferItem(id, resolvedDescription, resolvedBannerLink, referal) 
						: null;		
	}
	
	@Override
	public String toString() {		
		return "Offerwall item  id =" + itemId + " description = " + description + " referal = " + referal;
	}
	
	public String getReferal() {
		return referal;
	}
	
	public String getBannerLink(){
		return this.bannerLink;
	}
}
