/*
 * Binds the children of a media:group element, namely title, description, keywords, category and
 * the yt:incomplete marker, to public fields by their Key names.
 */
package com.bridetro.youtube.model;

import com.google.api.client.util.Key;

public class MediaGroup {

  @SuppressWarnings("unused")
  @Key("media:title")
  public String title;

  @SuppressWarnings("unused")
  @Key("media:description")
  public String description;

  @Key("media:keywords")
  public String keywords;

  @SuppressWarnings("unused")
  @Key("media:category")
  public Category category;

  @SuppressWarnings("unused")
  @Key("yt:incomplete")
  public Incomplete incomplete;
}
