/*
 * Phases of a first-start install: idle, downloading, unpacking or failed.
 */
package com.bridetro.talkingsmeshariki.install;

public enum FirstStartInstallState {
  IDLE,
  DOWNLOADING,
  UNPACKING,
  ERROR
}
