/*
 * Callbacks for an image identified by id, one when it is requested and one when it has been
 * loaded into an ImageView.
 */
package com.bridetro.talkingsmeshariki.animations;

import android.widget.ImageView;

public interface ImageLoadListener {
    public abstract void onImageRequested(int id);

    public abstract void onImageLoaded(int id, ImageView iv);
};
