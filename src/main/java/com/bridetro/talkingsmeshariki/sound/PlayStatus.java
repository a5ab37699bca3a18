/*
 * Playback states of MusicPlayer. toString returns the short lowercase label, e.g. "playing".
 */
package com.bridetro.talkingsmeshariki.sound;

public enum PlayStatus {
  STATUS_STOPPED("stopped"), 
  STATUS_PLAYING("playing"), 
  STATUS_ERROR("error");

  private String label;

  private PlayStatus(String label) {
    this.label = label;
  }

  @Override
  public String toString() {
    return label;
  }
}
