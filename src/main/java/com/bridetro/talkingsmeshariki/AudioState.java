/*
 * Recording intent tracked by SceneController; IDLE makes queued recorder starts be skipped.
 */
package com.bridetro.talkingsmeshariki;

enum AudioState
{
    RECORDING, IDLE
}
