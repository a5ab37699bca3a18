/*
 * Callbacks that report an install's errors, its progress in each state and its completion, each
 * identified by name.
 */
package com.bridetro.talkingsmeshariki.install;

public interface InstallListener {

  void onError(String name);

  void onStateProgress(String name, InstallState state, int progress);

  void onFinished(String name, boolean cancelled);
}
