/*
 * Immutable value describing one utensil: its name key, icon and preview resource ids, descriptor
 * URL, display title, bundled flag and category. The constructor throws IllegalArgumentException
 * when StringUtils.anyEmpty flags the name or url. Category is stored but has no getter. Utensil
 * does not override equals, so equality elsewhere is identity.
 */
package com.bridetro.talkingsmeshariki.utensil;

import com.bridetro.talkingsmeshariki.utils.StringUtils;

public class Utensil {
  private final String name;
  private final int iconResId;
  private final int previewResId;
  private final String url;
  private final String title;
  private final boolean bundled;
  private final UtensilCategory category;

  public Utensil(String name, int icon, int preview, String url, String title,
      boolean bundled, UtensilCategory category) {
    if (StringUtils.anyEmpty(name, url)) {
      throw new IllegalArgumentException("one of the string parameters null or empty");
    }
    this.name = name;
    this.iconResId = icon;
    this.previewResId = preview;
    this.url = url;
    this.title = title;
    this.bundled = bundled;
    this.category = category;
  }

  public String getName() {
    return name;
  }

  public int getIconResId() {
    return iconResId;
  }

  public int getPreviewResId() {
    return previewResId;
  }

  public String getUrl() {
    return url;
  }

  public String getTitle() {
    return title;
  }

  public boolean isBundled() {
    return bundled;
  }
}
