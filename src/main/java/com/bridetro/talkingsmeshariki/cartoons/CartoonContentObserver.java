/*
 * Restarts the fragment's loader 0 whenever a cursor it is registered on reports a change, so
 * AllCartoonsFragment gets a fresh cursor; callbacks run on the handler passed to the constructor.
 */
package com.bridetro.talkingsmeshariki.cartoons;

import android.database.ContentObserver;
import android.os.Handler;

final class CartoonContentObserver extends ContentObserver {
    final AllCartoonsFragment fragment;

    public CartoonContentObserver(AllCartoonsFragment fragment, Handler handler) {
        super(handler);
        this.fragment = fragment;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        fragment.getLoaderManager().restartLoader(0, null, fragment);
    }
}
