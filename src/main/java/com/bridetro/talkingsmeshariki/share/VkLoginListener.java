/*
 * Bridges VK authorization callbacks to a ShareListener. On success it gives the access token to
 * the parent sharer's client first, so the later wall post carries it, and only then reports
 * onAuthorized.
 */
package com.bridetro.talkingsmeshariki.share;

import com.bridetro.vkontakte.AccessToken;
import com.bridetro.vkontakte.AuthListener;

class VkLoginListener implements AuthListener {
	final VkontakteSharer parent;
	final ShareListener listener;

	VkLoginListener(final VkontakteSharer parent, final ShareListener listener) {
		this.parent = parent;
		this.listener = listener;
	}

	@Override
	public void onError(final int errorCode) {
		listener.onError();
	}

	@Override
	public void onSuccess(final AccessToken accessToken) {
		parent.vkClient.setToken(accessToken);
		listener.onAuthorized();
	}

	@Override
	public void onCancel() {
		listener.onCancelled();
	}
}
