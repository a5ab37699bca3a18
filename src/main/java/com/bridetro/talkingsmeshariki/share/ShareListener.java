/*
 * Reports how a Sharer's login ended, so the controller can start the post or reset.
 */
package com.bridetro.talkingsmeshariki.share;

public interface ShareListener {

	public void onAuthorized();

	public void onCancelled();

	public void onError();

}
