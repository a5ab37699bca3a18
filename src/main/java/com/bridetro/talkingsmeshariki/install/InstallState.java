/*
 * Stages an install reports alongside its progress, plus idle and error states.
 */
package com.bridetro.talkingsmeshariki.install;

public enum InstallState {
  IDLE,
  WAITING,
  DOWNLOADING,
  UNPACKING,
  ERROR;
}
