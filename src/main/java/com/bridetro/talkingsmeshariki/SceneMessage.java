/*
 * Message codes for SceneController's handler, each tied to a fixed int carried in Message.what.
 * fromValue maps an int back to its constant by a linear search and returns null for an unknown
 * code.
 */
package com.bridetro.talkingsmeshariki;

enum SceneMessage {
    START_RECORDER(1),
    STOP_ANY_AUDIO_OPERATION(2),
    START_PLAYER(3),
    STOP_RECORDER(4),
    PLAYBACK_FINISHED(5),
    START_LISTENING(6),
    START_ANIMATION(7),
    PAUSE(8),
    RESUME(9),
    NOISE_MEASURING_FINISHED(10),
    DESTROY(11);

    private int value;

    private SceneMessage(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static SceneMessage fromValue(int val) {
        SceneMessage messages[] = values();
        int length = messages.length;
        for(int i = 0; i < length; i++) {
            SceneMessage m = messages[i];
            if(m.getValue() == val)
                return m;
        }

        return null;
    }

}
