/*
 * Fills an item from the children of a media:group element. The title, description and video id
 * come from element text, the duration from the seconds attribute and the image URL from one
 * thumbnail size. startElement turns on text capture only for the three text elements, and
 * endElement stores the text and returns false at the closing media:group.
 */
package com.bridetro.youtube.feed;

import com.bridetro.youtube.util.Logger;

import org.xml.sax.Attributes;

class MediaHandler extends ElementHandler {


	@Override
	public boolean  endElement(String uri, String localName, String qName, VideoItem item) {
		boolean captureMode = true;

		if ("media:group".equals(qName)) {
			captureMode = false;
		} else if ("media:title".equals(qName)) {
			item.setTitle(currentText);
			currentText = null;
		} else if ("media:description".equals(qName)) {
			item.setDescription(currentText);
			currentText = null;
		} else if ("yt:videoid".equals(qName)) {
			item.setId(currentText);
			currentText = null;
		}

		return captureMode;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts, VideoItem item) {

		if ("yt:duration".equals(qName)) {
			String seconds = atts.getValue("seconds");

			// A missing or non-numeric attribute leaves duration as it was.
			if (seconds != null) {
				try {
					item.setDuration(Integer.parseInt(seconds));
				} catch (NumberFormatException e) {
					Logger.logErrorWithThrowable(FeedParser.TAG, "unable to parse duration", e);
				}
			}
		} else if ("media:thumbnail".equals(qName)) {
			String width = atts.getValue("width");
			String height = atts.getValue("height");
			// Only the first 120x90 thumbnail is kept, because once imageUrl is set later
			// thumbnails are skipped; other sizes never set it.
			if (item.getImageUrl() == null && width != null && height != null) {
				// The -1 remains when parsing fails and never equals 120 or 90, so a bad size
				// skips the thumbnail. If width parses but height does not, nHeight stays -1.
				int nWidth = -1;
				int nHeight = -1;
				try {
					nWidth = Integer.parseInt(width);
					nHeight = Integer.parseInt(height);
				} catch (NumberFormatException e) {
					Logger.logErrorWithThrowable(FeedParser.TAG, "unable to parse a dimension", e);
				}

				if (nWidth == 120 && nHeight == 90) {
					item.setImageUrl(atts.getValue("url"));
				}
			}
		} else if (
				"media:title".equals(qName) ||
						"media:description".equals(qName) ||
						"yt:videoid".equals(qName)) {
			currentText = new String();
		}
	}
}
