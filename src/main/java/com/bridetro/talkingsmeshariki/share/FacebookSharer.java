/*
 * Posts a message with a store link and picture to the user's Facebook feed, driven by a
 * ShareState machine. login stores the activity and listener and, from IDLE, moves to AUTH and
 * starts authorization. The DialogListener callbacks then move to SENDING_FEED, ERROR or CANCEL
 * and report to the ShareListener. share then performs the blocking feed request from
 * SENDING_FEED, ends in FINISHED or ERROR and logs out. Since setState never moves back to IDLE or
 * AUTH, an instance goes through this once.
 */
package com.bridetro.talkingsmeshariki.share;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.utils.Logger;
import com.bridetro.talkingsmeshariki.utils.StringUtils;
import com.bridetro.youtube.util.AppInfo;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

public class FacebookSharer implements Sharer, Facebook.DialogListener {
	private static final String TAG = FacebookSharer.class.getSimpleName();

	public static final String[] PERMISSIONS =
			new String[]{ "publish_stream", "read_stream", "offline_access", "video_upload" };

	private final Facebook facebook;
	private final String appId;
	private ShareState state = ShareState.IDLE;
	private Activity activity;
	private String message;
	private ShareListener listener;

	public FacebookSharer(final String message, final Activity activity) {
		// The debug app id is used when AppInfo reports a debuggable build, the release id
		// otherwise.
		appId = activity.getString(new AppInfo(activity).isDebuggable() ? R.string.facebook_app_id_debug : R.string.facebook_app_id);
		facebook = new Facebook(appId);
		this.activity = activity;
		this.message = message;
	}

	private void dispatch() {
		Logger.verboseFormatted(TAG, "run: state=%s", state);

		// Only IDLE and SENDING_FEED can be dispatched: a second login while in AUTH, or a share
		// before onComplete, throws IllegalArgumentException.
		switch (state) {
			case IDLE:
				setState(ShareState.AUTH);
				facebook.authorize(activity, PERMISSIONS, Activity.RESULT_OK, this);
				break;
			case SENDING_FEED:
				sendFeedPost();
				break;
			default:
				throw new IllegalArgumentException("unexpected state=" + state);
		}
	}

	private void sendFeedPost() {
		final Bundle params = new Bundle();
		params.putString("message", message);

		String picture = activity.getResources().getString(R.string.facebook_picture_url);
		// The referrer value is already percent-encoded, so the three campaign parameters reach
		// the store as one referrer argument.
		String url = "https://play.google.com/store/apps/details?id=" + activity.getPackageName() +
				"&referrer=utm_source%3Dfacebook%26utm_medium%3Dfacebook%26utm_campaign%3Dreview";
		params.putString("link", url);
		params.putString("picture", picture);

		String sendPostOnWallResponse;
		try {
			// This is a blocking network call; ShareController runs share() from ShareTask's
			// background thread.
			sendPostOnWallResponse = facebook.request("me/feed", params, "POST");
		} catch (IOException e) {
			Logger.warnThrowable(TAG, "sendPostOnWallRequest: ", e);
			setState(ShareState.ERROR);
			return;
		}

		Logger.verboseFormatted(TAG, "sendPostOnWallRequest: response for share: [%s]", sendPostOnWallResponse);

		// An empty body counts as failure before any JSON parsing is tried.
		if (StringUtils.isEmpty(sendPostOnWallResponse)) {
			Logger.warn(TAG, "sendPostOnWallRequest: empty response");
			setState(ShareState.ERROR);
			return;
		}

		boolean success = isSuccessResponse(sendPostOnWallResponse);
		Logger.verboseFormatted(TAG, "sendPostOnWallRequest: success=%b", success);
		if (success) {
			setState(ShareState.FINISHED);
		} else {
			setState(ShareState.ERROR);
		}

		// posting done! logging out
		try {
			// Logout runs after both a successful and a failed post; an IOException here is only
			// logged and leaves the state as set above.
			facebook.logout(activity);
		} catch (IOException e) {
			Logger.warnThrowable(TAG, "sendPostOnWallRequest: ", e);
		}
	}

	/**
	 * An object with no error marker counts as success: {"id":"1_2"} returns true. An object with
	 * both error_code and error_msg, or with error, returns false, and so does a body that is not
	 * a JSON object.
	 */
	private boolean isSuccessResponse(String response) {
		try {
			JSONObject json = new JSONObject(response);
			if (json.has("error_code") && json.has("error_msg")) {
			} else if (new JSONObject(response).has("error")) {
			} else {
				return true;
			}
		} catch (JSONException ignored) {
		}
		return false;
	}

	@Override
	public void onComplete(final Bundle values) {
		Logger.verbose(TAG, "onLoginComplete");

		// The token from the login bundle is set on the Facebook client so the later me/feed
		// request is made with it.
		final String accessToken = values.getString("access_token");

		facebook.setAccessToken(accessToken);
		setState(ShareState.SENDING_FEED);

		if (listener != null) {
			listener.onAuthorized();
		}
	}

	@Override
	public void onFacebookError(final FacebookError e) {
		Logger.warnThrowable(TAG, "onFacebookLoginError: ", e);
		setState(ShareState.ERROR);
		if (listener != null) {
			listener.onError();
		}
	}

	@Override
	public void onError(final DialogError e) {
		Logger.warnThrowable(TAG, "onLoginError: ", e);
		setState(ShareState.ERROR);
		if (listener != null) {
			listener.onError();
		}
	}

	@Override
	public void onCancel() {
		Logger.verbose(TAG, "onLoginCancel");
		setState(ShareState.CANCEL);
		if (listener != null) {
			listener.onCancelled();
		}
	}

	/**
	 * Allowed moves are IDLE to AUTH, AUTH to SENDING_FEED, SENDING_FEED to FINISHED, and any
	 * state to ERROR or CANCEL. Any other move, including one to IDLE, throws and leaves the state
	 * unchanged.
	 */
	private void setState(final ShareState state) {
		Logger.verboseFormatted(TAG, "setState: state=%s", state);
		boolean isNotValid = false;
		switch (state) {
			case SENDING_FEED:
				isNotValid = this.state != ShareState.AUTH;
				break;
			case AUTH:
				isNotValid = this.state != ShareState.IDLE;
				break;
			case FINISHED:
				isNotValid = this.state != ShareState.SENDING_FEED;
				break;
			case ERROR:
				break;
			case CANCEL:
				break;
			default:
				throw new IllegalArgumentException("invalid transition from " + this.state + " to " + state);
		}
		if (isNotValid) {
			throw new IllegalArgumentException("invalid transition from " + this.state + " to " + state);
		}
		this.state = state;
	}

	@Override
	public void login(final Activity activity, final ShareListener listener) {
		this.activity = activity;
		this.listener = listener;
		dispatch();
	}

	@Override
	public boolean share(final String text) {
		message = text;
		dispatch();
		// FINISHED yields true and ERROR false; a dispatch that throws never reaches this return.
		return state != ShareState.ERROR;
	}

	@Override
	public String getLabel(final Context context) {
		return context.getString(R.string.btn_label_facebook);
	}

	@Override
	public void logout(final Activity activity) {
		// Only detaches the listener; the Facebook session itself is logged out at the end of
		// sendFeedPost.
		listener = null;
	}
}
