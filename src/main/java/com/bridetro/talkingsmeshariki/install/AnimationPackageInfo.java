/*
 * Immutable description of one animation package variant, holding its pixel size and download
 * path, plus a helper that chooses among variants by height.
 */
package com.bridetro.talkingsmeshariki.install;

import java.util.List;

public class AnimationPackageInfo {
  private int width;
  private int height;
  private String path;

  public AnimationPackageInfo(int width, int height, String path) {
    super();
    this.width = width;
    this.height = height;
    this.path = path;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public String getPath() {
    return path;
  }

  /**
   * Linear scan that keeps the first entry with the strictly smallest height distance, so ties go
   * to the earlier one. For example, heights 480, 720 and 1080 with a target of 600 give distances
   * 120, 120 and 480, and 480 wins. An empty list returns null.
   */
  public static AnimationPackageInfo pickClosestHeight(List<AnimationPackageInfo> packages, int height) {
    AnimationPackageInfo picked = null;
    if (!packages.isEmpty()) {
      for (AnimationPackageInfo info : packages) {
        picked = picked == null || Math.abs(height - info.getHeight()) < Math.abs(height - picked.getHeight()) ? info : picked;
      }
    }
    return picked;
  }
}
