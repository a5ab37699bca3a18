package com.bridetro.talkingsmeshariki.offerwall;

import android.content.Context;

public final class OfferwallTask implements Runnable{
	private Context context;
	private int priority;
	
	public OfferwallTask(Context ctx, int priority) {
		this.context = ctx;
		this.priority = priority;
	}	

	/**
	 * run() has no body, so running this task performs no work.
	 */
	@Override
	public void run() {
	}	
}
