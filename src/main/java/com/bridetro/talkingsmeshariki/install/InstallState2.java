package com.bridetro.talkingsmeshariki.install;

/**
 * ERROR persists until reset or a new startInstallation.
 */
public enum InstallState2 {
  IDLE,
  DOWNLOADING,
  UNPACKING,
  ERROR
}
