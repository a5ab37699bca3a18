/*
 * Common contract for Facebook and VK posting: login reports through a ShareListener, then share
 * posts the message and returns whether it succeeded.
 */
package com.bridetro.talkingsmeshariki.share;

import android.app.Activity;
import android.content.Context;

public interface Sharer {

	public void login(Activity context, ShareListener listener);

	public void logout(Activity context);

	public boolean share(String message);

	public String getLabel(Context context);

}
