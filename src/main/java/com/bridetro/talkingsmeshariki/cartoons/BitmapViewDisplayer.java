/*
 * Sizes an ImageView to the bitmap's own pixel dimensions and then shows the bitmap, as the
 * display step for Universal Image Loader. The context is held weakly, and once it is collected
 * nothing is displayed.
 */
package com.bridetro.talkingsmeshariki.cartoons;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;

import java.lang.ref.WeakReference;

final class BitmapViewDisplayer implements BitmapDisplayer {
	private final WeakReference<Context> contextRef;
	
	public BitmapViewDisplayer(Context context) {
		this.contextRef = new WeakReference<Context>(context);
	}

	@Override
	public Bitmap display(Bitmap imageBitmap, ImageView imageView, LoadedFrom loadedFrom) {
		Context context = this.contextRef.get();
		// When the reference has been cleared, the view keeps its previous image and size.
		if (context != null) {
			int bitmapWidth = imageBitmap.getWidth();
			int bitmapHeight = imageBitmap.getHeight();
			ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
			// The view must already have layout params. They are changed in place, so a 320x180
			// bitmap sets width 320 and height 180 in pixels.
			layoutParams.height = bitmapHeight;
			layoutParams.width = bitmapWidth;
			imageView.setImageBitmap(imageBitmap);
		}
		return null;
	}

}
