package com.bridetro.talkingsmeshariki.install;

public interface InstallListener {

  void onError(String utensilName);

  void onStateProgress(String utensilName, InstallState state, int progress);

  void onFinished(String utensilName, boolean cancelled);
}
