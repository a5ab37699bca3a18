/*
 * AsyncTask that performs the post for ShareController. A progress dialog is shown on the UI
 * thread, and the controller's sharer posts the first string parameter in the background. The
 * UI-thread handler then dismisses the dialog and either saves the target label under the pending
 * key and tracks a success, or shows an error toast, before resetting the controller.
 */
package com.bridetro.talkingsmeshariki.share;

import android.app.Dialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.dialog.TextDialogFactory;

class ShareTask extends AsyncTask<String, Void, Boolean> {
	private Dialog dialog;
	final ShareController controller;

	ShareTask(ShareController controller) {
		this.controller = controller;
	}


	@Override
	protected Boolean doInBackground(String... params) {
		return share(params);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		onShareResult(result);
	}


	protected void onShareResult(Boolean result) {
		dialog.dismiss();
		// Saving needs a true result plus both a pending key and a selected target; without any
		// one of them the error toast is shown.
		if (result && controller.pendingTarget != null && controller.selectedTarget != null) {
			controller.store.save(controller.pendingTarget, controller.selectedTarget.getLabel());
			controller.statistics.trackBuySuccess(controller.selectedTarget.getLabel());
		} else {
			Toast.makeText(controller.activity, controller.activity.getString(R.string.error_message_shared), Toast.LENGTH_LONG).show();
		}
		controller.reset();
	}

	@Override
	protected void onPreExecute() {
		String title = controller.activity.getString(R.string.sharing_label);
		dialog = TextDialogFactory.createDialog(controller.activity, title, false);
		dialog.show();
	}


	protected Boolean share(String... params) {
		String message = params[0];
		return controller.sharer.share(message);
	}
}
