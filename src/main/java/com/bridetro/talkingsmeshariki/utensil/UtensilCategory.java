/*
 * Categories keyed by the strings used in the utensil_categories resource array.
 */
package com.bridetro.talkingsmeshariki.utensil;

public enum UtensilCategory {
  GENERAL(0, "general"),
  XMAS_STUFF(1, "xmas");

  private final int id;
  private final String key;

  private UtensilCategory(int id, String key) {
    this.id = id;
    this.key = key;
  }

  /**
   * Linear match on key; an unknown or null key throws IllegalArgumentException instead of
   * returning null.
   */
  public static final UtensilCategory fromKey(String key) {
    for (UtensilCategory it : values()) {
      if (it.key.equals(key)) {
        return it;
      }
    }
    throw new IllegalArgumentException("unknown value " + key);
  }
}
