/*
 * A Runnable that stores the context and coin count passed to its constructor.
 */
package com.bridetro.talkingsmeshariki.offerwall;

import android.content.Context;

public final class OfferwallTask implements Runnable{
	private Context context;
	private int coins;
	
	public OfferwallTask(Context ctx, int coins) {
		this.context = ctx;
		this.coins = coins;
	}	

	@Override
	public void run() {
	}	
}
