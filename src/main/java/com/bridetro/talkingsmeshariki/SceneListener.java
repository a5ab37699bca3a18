/*
 * Receives SceneController's notice that noise measuring finished, and its errors.
 */
package com.bridetro.talkingsmeshariki;

public interface SceneListener
{

    void onMeasuringFinished();

    void onError();
}
