/*
 * Builds VideoItem objects from the SAX events of an Atom feed. An entry element opens a new item,
 * and its closing tag appends the item to the list that getEntries returns. While an author or
 * media:group element is being read, every start, text and end event goes to a delegate
 * ElementHandler. The delegate stays active until its endElement returns false. Link, published,
 * rating and statistics elements are read directly into the current item.
 */
package com.bridetro.youtube.feed;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import com.bridetro.youtube.util.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Takes SAX events from Atom1.0 feeds and builds a list of VideoItems.
 */
class FeedHandler extends DefaultHandler {

  private LinkedList<VideoItem> entries = new LinkedList<VideoItem>();
  private VideoItem currentEntry = null;
  /**
   * Null means no published element is open, so text arriving outside one is dropped; an empty
   * string switches collection on.
   */
  private String pendingText = null;
  /**
   * Reads times with milliseconds as GMT, through the calendar set in the constructor;
   * parse(String) ignores any text after the milliseconds, such as a trailing Z.
   */
  private final SimpleDateFormat dateFormat;
  private ElementHandler activeHandler;

  public FeedHandler() {
    super();
    dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
    dateFormat.setCalendar(Calendar.getInstance(TimeZone.getTimeZone("GMT")));
  }

  @Override
  public void characters(char[] ch, int start, int length) {
    if (activeHandler != null) {
      activeHandler.characters(ch, start, length);
    } else {
      if (pendingText != null) {
        pendingText += new String(ch, start, length);
      }
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) {
    // The delegate also gets the end events of nested elements and is released only when it
    // returns false.
    if (activeHandler != null && currentEntry != null) {
      boolean stillBusy = activeHandler.endElement(uri, localName, qName, currentEntry);
      if (!stillBusy) {
        activeHandler = null;
      }
    } else if ("entry".equals(qName) && currentEntry != null) {
      entries.add(currentEntry);
      currentEntry = null;
    } else if ("published".equals(qName) && pendingText != null && currentEntry != null) {
      long time;
      try {
        time = dateFormat.parse(pendingText).getTime();
      } catch (ParseException e) {
        Logger.logErrorWithThrowable(FeedParser.TAG, "unable to parse " + pendingText, e);
        // -1 marks a failed parse, so the item's published time is left unchanged.
        time = -1;
      }
      if (time != -1) {
        currentEntry.setPublished(time);
      }
      pendingText = null;
    }
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) {
    if (activeHandler != null) {
      activeHandler.startElement(uri, localName, qName, attributes, currentEntry);
    } else {
      if ("entry".equals(qName)) {
        currentEntry = new VideoItem();
      } else if ("author".equals(qName) && currentEntry != null) {
        activeHandler = new AuthorHandler();
        // The delegate is also handed this opening element, so it starts from the same event.
        activeHandler.startElement(uri, localName, qName, attributes, currentEntry);
      } else if ("media:group".equals(qName) && currentEntry != null) {
        activeHandler = new MediaHandler();
        activeHandler.startElement(uri, localName, qName, attributes, currentEntry);
      } else if ("link".equals(qName)) {
        if (currentEntry != null) {
          String rel = attributes.getValue("rel");
          // Only the first alternate link of an entry becomes the video URL; the null check makes
          // later ones be ignored.
          if (rel != null && rel.equals("alternate")) {
            if (currentEntry.getVideoUrl() == null) {
              currentEntry.setVideoUrl(attributes.getValue("href"));
            }
          }
        }
      } else if ("published".equals(qName) && currentEntry != null) {
        pendingText = new String();
      } else if ("yt:rating".equals(qName)) {
        String likes = attributes.getValue("numLikes");
        String dislikes = attributes.getValue("numDislikes");
        // Both attributes must be present; if only dislikes fails to parse, likes has already been
        // set.
        if (dislikes != null && likes != null) {
          try {
            currentEntry.setLikes(Integer.parseInt(likes));
            currentEntry.setDislikes(Integer.parseInt(dislikes));
          } catch (NumberFormatException e) {
            Logger.logWarningWithThrowable(FeedParser.TAG, "unable to parse likes/dislikes values", e);
          }
        }
      } else if ("yt:statistics".equals(qName)) {
        String viewCount = attributes.getValue("viewCount");
        if (viewCount != null) {
          try {
            currentEntry.setViewCount(Long.parseLong(viewCount));
          } catch (NumberFormatException e) {
            Logger.logWarning(FeedParser.TAG, "unable to parse view count");
          }
        }
      }
    }
  }

  /**
   * Gets the parsed entries.
   */
  public List<VideoItem> getEntries() {
    return entries;
  }
}
