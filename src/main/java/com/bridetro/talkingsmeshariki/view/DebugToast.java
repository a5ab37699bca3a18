/*
 * Builds a centered toast whose view is the inflated score layout. Its text is a plus sign
 * followed by the refill-coins message for the given coin count, and show displays it.
 */
package com.bridetro.talkingsmeshariki.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bridetro.talkingsmeshariki.R;

public class DebugToast {
	private final Toast toast;
	
	public DebugToast(Context context, int coin) {
		// The application context keeps the toast from holding on to the passed activity.
		toast = Toast.makeText(context.getApplicationContext(), "Debug toast", Toast.LENGTH_LONG);
		final ViewGroup layout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.ui_toast_score, null);
		final TextView view = (TextView) layout.findViewById(R.id.text);
		view.setText("+ " + String.format(context.getString(R.string.toast_refilled_x_coins, coin)));
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setView(layout);
		
		toast.setDuration(2);
	}
	
	public void show() {
		toast.show();
	}
}
