/*
 * Runs SceneController.startPlayer on its own thread, reading demoMode when it runs, not when
 * built.
 */
package com.bridetro.talkingsmeshariki;

class PlaybackRunnable implements Runnable
{
    final SceneController sceneController;

    PlaybackRunnable(SceneController controller)
    {
        sceneController = controller;
    }

    @Override
    public void run()
    {
        sceneController.startPlayer(sceneController.demoMode);
    }
}
