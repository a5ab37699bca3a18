/*
 * Stores the text of a name element as the item's author while inside an author element;
 * endElement returns false at the closing author tag and true for every other tag.
 */
package com.bridetro.youtube.feed;

import org.xml.sax.Attributes;

class AuthorHandler extends ElementHandler {


	@Override
	public boolean  endElement(String uri, String localName, String qName, VideoItem item) {
		boolean capture = true;
		if("author".equals(qName)) {
			capture = false;
		} else if ("name".equals(qName)) {
			item.setAuthor(currentText);
			currentText = null;
		}

		return capture;
	}

	@Override
	public void     startElement(String uri, String localName, String qName, Attributes atts, VideoItem item) {
		if ("name".equals(qName)) {
			// Starting with an empty string turns capture on, so characters appends the name's
			// text chunks until endElement reads them.
			currentText = new String();
		}
	}
}
