/*
 * Runnable that calls notifyDataSetChanged on one adapter, so a refresh can be posted, delayed and
 * cancelled as a single handler callback.
 */
package com.bridetro.talkingsmeshariki.video;

class AdapterNotifier implements Runnable {

    final VideoListAdapter adapter;

    AdapterNotifier(VideoListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void run() {
        adapter.notifyDataSetChanged();
    }
}
