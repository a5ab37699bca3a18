/*
 * Base for SAX element handlers that fill a VideoItem: a subclass starts capture by setting
 * currentText to an empty string, and reads and clears it when the element ends.
 */
package com.bridetro.youtube.feed;

import org.xml.sax.Attributes;

abstract class ElementHandler {

	protected String currentText;
	
	public  void characters(char[] data, int start, int count) {
		// Null means no text is being captured, so the chunk is dropped.
		if (currentText != null) {
			currentText += new String(data, start, count);
		}
	}
	
	public abstract void     startElement(String uri, String localName, String qName, Attributes atts, VideoItem item);
	public abstract boolean  endElement(String uri, String localName, String qName, VideoItem item);
}
