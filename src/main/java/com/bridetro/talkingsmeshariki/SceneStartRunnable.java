/*
 * Marks the scene as started on the activity's views and flags. It reveals the loaded label, the
 * back button and the menu, sets sceneStarted and passes that flag to the screen receiver if there
 * is one. If the window has already lost focus by the time this runs, the newly started scene is
 * paused at once.
 */
package com.bridetro.talkingsmeshariki;

import android.view.View;

import com.bridetro.talkingsmeshariki.utils.Logger;

class SceneStartRunnable implements Runnable {

    final TalkingSmesharikiActivity activity;

    SceneStartRunnable(TalkingSmesharikiActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Logger.verbose(TalkingSmesharikiActivity.LOG_TAG, "onSceneStarted: run: sceneStarted");
        // findViewById returns null when the layout has no loadedLabel. The exception from
        // setVisibility is then caught and logged, so the remaining steps still run.
        View loadedLabel =  activity.findViewById(R.id.loadedLabel);
        try {
            loadedLabel.setVisibility(View.VISIBLE);
        } catch (Throwable throwable) {
            Logger.warnThrowable(TalkingSmesharikiActivity.LOG_TAG, "onWindowFocusChanged::Runnable::run: ", throwable);
        }

        activity.backButton.setVisibility(View.VISIBLE);
        activity.menuController
                .show();
        activity.sceneStarted =  true;
        if (activity.screenReceiver != null) {
            activity.screenReceiver.setSceneWasActive(activity.
                    sceneStarted);
        }

        if (!activity.hasWindowFocus() && activity.scene != null) {
            activity.scene.pause();
        }

    }

}
