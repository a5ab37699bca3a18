/*
 * Describes one sprite layer: name, position, z-order and mirroring are fixed at construction,
 * plus a bitmap set later. The copy constructor copies the fixed values but not the bitmap, so a
 * copy starts with none.
 */
package com.bridetro.talkingsmeshariki.animation;

import android.graphics.Bitmap;
import android.os.Build;

public class AnimationSprite {

    public static final boolean hasHoneycomb = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

	private final boolean mirrored;
    private final int zOrder;
	private final int x;
	private final int y;
	private String name;
	private Bitmap bitmap;


	public AnimationSprite(String name, int x, int y, int zIndex, boolean mirrored) {
		this.name = name;
		this.x = x;
		this.y = y;
		zOrder = zIndex;
		this.mirrored = mirrored;
	}

	public AnimationSprite(AnimationSprite sprite) {
		this(sprite.getName(), sprite.getX(), sprite.getY(), sprite.getZOrder(),
			sprite.isMirrored());
	}

	public String getName() {
		return name;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

    /**
     * Only before Honeycomb does this recycle and clear the bitmap; on later versions the bitmap
     * is left as it is.
     */
    public void recycleBitmap() {
        if (bitmap != null && !hasHoneycomb) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            bitmap = null;
        }
    }

	public int getZOrder() {
		return zOrder;
	}

	public boolean isMirrored() {
		return mirrored;
	}
}
