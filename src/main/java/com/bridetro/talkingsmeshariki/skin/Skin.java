/*
 * One skin parsed by SkinManager: id, link text, and title and preview resource ids. Only the id
 * is readable.
 */
package com.bridetro.talkingsmeshariki.skin;

public class Skin {
  private final String id;
  private final int titleRes;
  private final String link;
  private int previewRes;

  public Skin(String id, int titleRes, String link, int previewRes) {
    this.id = id;
    this.titleRes = titleRes;
    this.link = link;
    this.previewRes = previewRes;
  }

  public String getId() {
    return id;
  }
}
