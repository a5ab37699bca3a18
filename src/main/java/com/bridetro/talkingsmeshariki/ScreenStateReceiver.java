/*
 * Pauses a scene controller when the screen turns off and, on screen on, resumes it only if the
 * activity's window has focus. Screen on and off broadcasts reach only receivers registered at
 * runtime, so register must be called on the activity, with unregister to match.
 * setSceneController should be called before any event arrives, or events only log warnings;
 * setSceneWasActive decides whether an unfocused screen on pauses again.
 */
package com.bridetro.talkingsmeshariki;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bridetro.talkingsmeshariki.utils.Logger;

public class ScreenStateReceiver extends BroadcastReceiver {
	private static final String TAG = ScreenStateReceiver.class.getSimpleName();
	/**
	 * Matches exactly the screen off and screen on actions; every other action is ignored in
	 * onReceive.
	 */
	private final IntentFilter screenFilter;
	private final Activity activity;
	// scene controller paused and resumed on screen changes
	private SceneController sceneController;
	// whether the scene was active
	private boolean sceneWasActive;
	// status of screen
	private boolean screenOn = true;

	public ScreenStateReceiver(Activity activity) {
		// Checked at once because register and unregister both call through the activity.
		if (activity == null) {
			throw new IllegalArgumentException("acivity can't be null");
		}
		this.activity = activity;
		// prepare filter for screen on/off
		this.screenFilter = new IntentFilter();
		this.screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		this.screenFilter.addAction(Intent.ACTION_SCREEN_ON);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.verboseFormatted(TAG, "onReceive: intent=%s", intent);
		// Assumes the intent carries an action; one matching neither constant is ignored.
		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			handleScreenOff();
		} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			handleScreenOn();
		}
	}

	private void handleScreenOn() {
		Logger.verbose(TAG, "handleScreenOn");
		screenOn = true;
		if (null == sceneController) {
			Logger.warn(TAG, "handleScreenOn: mSceneController null!!!");
		} else {
			// For example, if the screen turns on while another window holds focus, the scene is
			// paused again when sceneWasActive is true, and nothing is called when it is false.
			if (activity.hasWindowFocus()) {
				// continue playing
				sceneController.resume();
			} else {
				// no focus: keep the scene paused if it was active
				if (sceneWasActive) {
					sceneController.pause();
				}
			}
		}
	}

	/**
	 * Pauses whatever the focus or prior state is, unlike the screen on path.
	 */
	private void handleScreenOff() {
		Logger.verbose(TAG, "handleScreenOff");
		screenOn = false;
		if (null == sceneController) {
			Logger.warn(TAG, "handleScreenOff: mSceneController null!!!");
		} else {
			// pause the scene
			sceneController.pause();
		}
	}

	public void register() {
		Logger.verbose(TAG, "register");
		activity.registerReceiver(this, this.screenFilter);
	}

	public void unregister() {
		Logger.verbose(TAG, "unRegister");
		// A failed unregister, such as one made when not registered, is logged and swallowed, so a
		// second call only logs.
		try {
			activity.unregisterReceiver(this);
		} catch (Exception e) {
			Logger.warnThrowable(TAG, "unRegister", e);
		}
	}

	/**
	 * May be null; screen events then only log warnings.
	 */
	public void setSceneController(SceneController controller) {
		this.sceneController = controller;
	}

	public void setSceneWasActive(boolean active) {
		this.sceneWasActive = active;
	}
}
