/*
 * Runnable posted to the UI thread that calls notifyDataSetChanged on whichever adapter the
 * fragment holds when it runs.
 */
package com.bridetro.talkingsmeshariki.cartoons;

class DataSetChangeNotifier implements Runnable{

    final AllCartoonsFragment fragment;

    DataSetChangeNotifier(AllCartoonsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.adapter.notifyDataSetChanged();
    }
}
