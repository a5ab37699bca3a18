/*
 * Maps an element's text and its scheme attribute to fields through Google HTTP client Key
 * annotations.
 */
package com.bridetro.youtube.model;

import com.google.api.client.util.Key;

public class Category {

  @Key("text()")
  public String text;

  @Key("@scheme")
  public String scheme;

}
