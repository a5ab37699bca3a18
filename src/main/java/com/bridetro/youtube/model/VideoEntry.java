/*
 * Models a feed entry with its category and media group. clone goes through copy, which hands the
 * Key-annotated data to the client library's DataUtil.clone.
 */
package com.bridetro.youtube.model;

import com.google.api.client.util.DataUtil;
import com.google.api.client.util.Key;

/**
 * Model class.
 */
public class VideoEntry implements Cloneable {
  @SuppressWarnings("unused")
  @Key("category")
    public Category category;

  @SuppressWarnings("unused")
  @Key("media:group")
    public MediaGroup group;


  @Override
    protected Object clone() {
        return copy();
    }

    protected VideoEntry copy() {
        return DataUtil.clone(this);
    }
}
