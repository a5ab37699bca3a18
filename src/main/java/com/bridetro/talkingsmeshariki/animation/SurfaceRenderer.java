/*
 * Draws animation frames onto a SurfaceHolder from its own looper thread. postFrame and
 * requestReload feed it by queuing messages for RenderHandler. A frame at least as wide as the
 * surface is centred at natural size, and a narrower one is scaled up through a matrix computed
 * once in the constructor. Layer sprites are painted over the frame only in the unscaled case.
 * postFrame also refreshes the LayerManager's hit regions from the sprites on the calling thread
 * before queuing.
 */
package com.bridetro.talkingsmeshariki.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;

import java.util.List;

public class SurfaceRenderer extends LooperThread {
    static final String TAG = SurfaceRenderer.class.getSimpleName();
    public static final boolean HAS_API_11 =Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

    private final SurfaceHolder surfaceHolder;

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

    private final int bitmapWidth;

    final int surfaceWidth;

    private final Matrix scaleMatrix;

    private LayerManager layerManager;

    final String imagePath;

    /**
     * Decoded background image. RenderHandler frees it when a frame arrives and decodes it again
     * on reload.
     */
    Bitmap background;

    public SurfaceRenderer(SurfaceHolder surfaceHolder, Context context, int width, int height, @SuppressWarnings("unused") String type, String path, LayerManager layerManager) {
        super(TAG);
        this.surfaceHolder = surfaceHolder;
        this.imagePath = path;
        background = BitmapFactory.decodeFile(path);
        this.bitmapWidth = width;
        Rect surfaceFrame = this.surfaceHolder.getSurfaceFrame();
        surfaceWidth = surfaceFrame.right - surfaceFrame.left;

        // A 480 px bitmap on a 720 px surface gets a 1.5x matrix. An 800 px bitmap on a 720 px
        // surface gets none and is cropped by centring.
        if (bitmapWidth < surfaceWidth) {
            scaleMatrix = createScaleMatrix(this.bitmapWidth, surfaceWidth);
        } else {
            scaleMatrix = null;
        }
        this.layerManager = layerManager;
    }

    public void postFrame(final Bitmap bitmap, final List<AnimationSprite> sprites) {
        // Nothing is queued while handler is null.
        if (handler != null) {
            // 1: render an animation frame
            final Message msg = handler.obtainMessage(1, new FrameData(bitmap, sprites));
            // Sizes are read before sending because RenderHandler recycles the sprite bitmaps once
            // it has handled the frame.
            layerManager.updateLayerSizes(sprites);
            handler.sendMessage(msg);
        }
    }

    public void requestReload() {
        if (handler != null) {
            // 3: reload and draw the background
            final Message msg = handler.obtainMessage(3);
            handler.sendMessage(msg);
        }
    }

    @Override
    protected Handler createHandler() {
        return new RenderHandler(this);
    }

    final void drawFrame(final Bitmap frameBitmap, final List<AnimationSprite> layers) {
        // lockCanvas can return null, in which case nothing is drawn or posted.
        final Canvas c = surfaceHolder.lockCanvas();
        synchronized (surfaceHolder) {
            if(c != null && frameBitmap != null) {
                if(scaleMatrix == null || frameBitmap.isRecycled()){
                    if (!frameBitmap.isRecycled()) {
                        // Integer division happens before the float conversion. With scaleMatrix
                        // null the result is zero or negative: (720 - 800) / 2 = -40 crops 40 px
                        // from each side.
                        final float left = (surfaceWidth - bitmapWidth) / 2;
                        c.drawBitmap(frameBitmap, left, 0, paint);
                        if(layers != null) {
                            for (final AnimationSprite element : layers) {
                                if(element.getBitmap() != null) {
                                    // Each sprite gets the same centring offset so it stays
                                    // aligned with the frame.
                                    c.drawBitmap(element.getBitmap(), element.getY() + (surfaceWidth - bitmapWidth) / 2,
                                            element.getX(), paint);
                                }
                            }
                        }
                    }
                } else {
                    if (!frameBitmap.isRecycled()) {
                        // The scaled path draws only the frame bitmap; the layers list is not used
                        // here.
                        c.drawBitmap(frameBitmap, scaleMatrix, paint);
                    }
                }
            }
        }
        if(c != null) surfaceHolder.unlockCanvasAndPost(c);
    }

    public static Matrix createScaleMatrix(int bitmapWidth, int surfaceWidth) {
        Matrix matrix = new Matrix();
        // The scale fits the bitmap width to the surface, for example 720 / 480 = 1.5. Left is the
        // width remaining after rounding (0 in that example), and only a positive remainder is
        // halved into a shift. Since preScale follows preTranslate, points are scaled first and
        // then shifted.
        float scale = (float)surfaceWidth / bitmapWidth;
        int left = surfaceWidth - Math.round(bitmapWidth * scale);
        matrix.preTranslate(left > 0 ? left / 2 : 0, 0);
        matrix.preScale(scale, scale);
        return matrix;
    }
}
