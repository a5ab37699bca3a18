/*
 * Scales each loaded logo evenly so its width matches the cartoon_thumbnail_width dimension,
 * keeping the aspect ratio. With that width at 200 px, a 400x300 bitmap gets scale 0.5 and becomes
 * 200x150, while narrower images are enlarged. The adapter only supplies the context for reading
 * the dimension.
 */
package com.bridetro.talkingsmeshariki.cartoons;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.bridetro.talkingsmeshariki.R;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

class ThumbnailProcessor implements BitmapProcessor {
    final CartoonsAdapter adapter;

    ThumbnailProcessor(CartoonsAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public Bitmap process(Bitmap bitmap) {
        int maxWidth = adapter.getContext().getResources().getDimensionPixelSize(R.dimen.cartoon_thumbnail_width);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scale = (float) maxWidth / width;

        //создаем матрицу.
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }
}
