/*
 * Stand-in for the Facebook Android SDK's error of the sign-in dialog (com.facebook.android.DialogError).
 */
package com.facebook.android;

public class DialogError extends Throwable {

    public DialogError(String message) {
        super(message);
    }
}
