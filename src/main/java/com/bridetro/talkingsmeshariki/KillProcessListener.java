/*
 * Dialog button handler that ends the whole app process immediately through Process.killProcess on
 * its own pid, whichever button was pressed.
 */
package com.bridetro.talkingsmeshariki;

import android.content.DialogInterface;
import android.os.Process;

class KillProcessListener implements DialogInterface.OnClickListener {
	final TalkingSmesharikiActivity activity;
	
	KillProcessListener(TalkingSmesharikiActivity activity) {
		this.activity = activity;
	}
		
	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		Process.killProcess(Process.myPid());
	}
}
