/*
 * SAX handler that keeps the url attribute of media:player elements, matched case-insensitively.
 * The last such element wins, and getMediaUrl returns null if there is none.
 */
package com.bridetro.youtube.feed;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class MediaUrlParser extends DefaultHandler {
  private String mediaUrl;


  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) {
    if (qName.equalsIgnoreCase("media:player")) {
      mediaUrl = attributes.getValue("url");
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) {
  }

  public String getMediaUrl() {
    return mediaUrl;
  }
}
