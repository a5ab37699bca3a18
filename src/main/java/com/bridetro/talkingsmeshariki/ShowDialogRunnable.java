/*
 * Shows the activity's managed dialog with id 8 each time it runs.
 */
package com.bridetro.talkingsmeshariki;

class ShowDialogRunnable implements Runnable {
    final TalkingSmesharikiActivity activity;

    ShowDialogRunnable(TalkingSmesharikiActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.showDialog(8);
    }
}
