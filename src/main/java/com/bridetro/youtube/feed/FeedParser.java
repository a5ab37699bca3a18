/*
 * Parses an XML feed stream with SAX into VideoItems, with a FeedHandler receiving the parse
 * events and collecting the entries. A SAX, configuration or IO error is logged, and whatever
 * getEntries reports at that point is still returned. null comes back only if the parser could not
 * be built.
 */
package com.bridetro.youtube.feed;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import com.bridetro.youtube.util.Logger;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class FeedParser {

	final static String TAG = FeedParser.class.getSimpleName();

	public static List<VideoItem> parse(InputStream dataStream) {

		List<VideoItem> result = null;

		FeedHandler feedHandler = null;
		
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// external entities are never resolved
			xr.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			feedHandler = new FeedHandler();
			xr.setContentHandler(feedHandler);

			xr.parse(new InputSource(dataStream));
			
		} catch (SAXException e) {
        Logger.logWarningWithThrowable(TAG, "parseVideoItems: ",e);
		} catch (ParserConfigurationException e) {
			Logger.logWarningWithThrowable(TAG, "parseVideoItems: ",e);
		} catch (IOException ex) {
      Logger.logWarningWithThrowable(TAG, "parseVideoItems: ",ex);
		}
		
		// feedHandler stays null only when creating the factory, parser or reader failed.
		if (feedHandler != null) {
			result = feedHandler.getEntries();
		}

		return result;
	}
}
