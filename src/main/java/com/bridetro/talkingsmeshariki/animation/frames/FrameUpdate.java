/*
 * Posted to the UI handler to hand a decoded frame to the renderer; a later update overwrites one
 * that has not been drawn yet.
 */
package com.bridetro.talkingsmeshariki.animation.frames;

import android.graphics.Bitmap;

class FrameUpdate implements Runnable {
	final AnimationRenderer renderer;
	final Bitmap bitmap;

	FrameUpdate(AnimationRenderer renderer, Bitmap bitmap) {
		this.renderer = renderer;
		this.bitmap = bitmap;
	}

	public void run() {
		renderer.pendingBitmap = bitmap;
	}
}
