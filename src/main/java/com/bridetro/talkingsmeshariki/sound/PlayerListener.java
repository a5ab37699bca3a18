/*
 * MusicPlayer calls this with its new status and the current Uri string.
 */
package com.bridetro.talkingsmeshariki.sound;

public interface PlayerListener {

  void onStatusChanged(PlayStatus status, String currentName);

}
