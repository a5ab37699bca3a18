/*
 * SAX content handler that collects animation package entries from an XML descriptor. Each
 * AnimationPackage element with width, height and path attributes, where both sizes parse as
 * integers, becomes an AnimationPackageInfo appended in document order. DownloadTask runs a parse
 * with it and then reads the list to pick one package.
 */
package com.bridetro.talkingsmeshariki.install;

import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

class AnimationPackageHandler extends DefaultHandler {

  private List<AnimationPackageInfo> packages = new LinkedList<AnimationPackageInfo>();

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) {
    // Matches on localName, which SAX fills reliably only when the parser is namespace-aware, as
    // DownloadTask configures it.
    if ("AnimationPackage".equals(localName)) {
      String widthStr = attributes.getValue("width");
      String heightStr = attributes.getValue("height");
      String path = attributes.getValue("path");
      // An element missing any one of the three attributes is skipped without notice.
      if (widthStr != null && heightStr != null && path != null) {
        // A non-numeric width or height, such as "720p", makes parseInt throw and drops that entry
        // only; duplicate entries are all kept.
        try {
          int width = Integer.parseInt(widthStr);
          int height = Integer.parseInt(heightStr);
          packages.add(new AnimationPackageInfo(width, height, path));
        } catch (NumberFormatException e) {
        }
      }
    }
  }

  /**
   * Returns the internal list itself, so the caller sees everything collected, including entries
   * gathered before a parse error.
   */
  public List<AnimationPackageInfo> getPackages() {
    return packages;
  }
}
