/*
 * Fixed set of feeds, each with a text label; fromLabel maps a label back to its constant.
 */
package com.bridetro.youtube.feed;

/**
 * Distinct feeds that the app works with.
 */
public enum FeedType {
  TOP("TOP"),
  NEW("NEW"),
  FAVORITES("FAVORITES");

  private String label;

  private FeedType(String label) {
    this.label = label;
  }

  public static FeedType fromLabel(String label) {
    for (FeedType t : values()) {
      if (t.label.equals(label)) {
        return t;
      }
    }
    // Matching is exact and case-sensitive, so any other value, including null, throws.
    throw new IllegalArgumentException("unknown value " + label);
  }

  public String getLabel() {
    return label;
  }
}
