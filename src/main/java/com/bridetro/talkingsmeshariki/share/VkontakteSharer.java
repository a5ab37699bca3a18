/*
 * Posts the message to the user's VK wall through VkAuthorizer. login starts VK authorization with
 * a VkLoginListener, which stores the token on vkClient before reporting success. share therefore
 * has to follow a successful login.
 */
package com.bridetro.talkingsmeshariki.share;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.vkontakte.NotAuthorizedException;
import com.bridetro.vkontakte.VkAuthorizer;

public class VkontakteSharer implements Sharer {
	VkAuthorizer vkClient;

	private final String packageName;

	public VkontakteSharer(final String packageName) {
		vkClient = new VkAuthorizer("YOUR_VK_APP_ID");
		this.packageName = packageName;
	}

	@Override
	public void login(final Activity context, final ShareListener listener) {
		vkClient.authorize(context, new VkLoginListener(this, listener));
	}


	@Override
	public boolean share(final String text) {
		Bundle params = new Bundle();
		// The attachments value is a comma-separated list: a photo reference followed by the app's
		// store link with an already encoded referrer.
		params.putString("attachments", "photo-43460617_291555082," +
				"https://play.google.com/store/apps/details?id=" + packageName +
				"&referrer=utm_source%3Dvkontakte%26utm_medium%3Dvkontakte%26utm_campaign%3Dreview");
		params.putString("message", text);
		try {
			String result = vkClient.callApi("wall.post", params);
			// The post counts as successful when the returned text contains "response"; a
			// NotAuthorizedException is printed and yields false.
			return result.contains("response");
		} catch (NotAuthorizedException e) {
			e.printStackTrace();
		}
		return false;
	}


	@Override
	public String getLabel(final Context context) {
		return context.getString(R.string.btn_label_vkontakte);
	}


	@Override
	public void logout(final Activity context) {
		vkClient.logout(context);
	}
}
