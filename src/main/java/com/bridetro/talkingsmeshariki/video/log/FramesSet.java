/*
 * Describes one run of frames from a single frame sequence, from a start index to an inclusive
 * finish index, together with the sprite layers drawn over it. VideoFragment creates sets and
 * extends them by moving the finish index. It calls canBeAppendedBy to decide whether a frame
 * continues the run. createComposition renders one frame with its layers to a JPEG file.
 */
package com.bridetro.talkingsmeshariki.video.log;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.bridetro.talkingsmeshariki.animation.AnimationSprite;
import com.bridetro.talkingsmeshariki.animation.FrameSequence;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public class FramesSet {
    private FrameSequence mAnimationList;
    private int mStartFrameIndex;
    private int mFinishFrameIndex;
    private List<AnimationSprite> mAnimationLayers;

    public FramesSet(FrameSequence animationList, List<AnimationSprite> layers, int startFrameIndex) {
        mAnimationList = animationList;
        mStartFrameIndex = startFrameIndex;
        // A new set covers just its start frame until setFinishFrameIndex moves the end.
        mFinishFrameIndex = startFrameIndex;
        mAnimationLayers = layers;
    }

    public void setFinishFrameIndex(int finishFrameIndex) {
        mFinishFrameIndex = finishFrameIndex;
    }

    public String getPathFormat() {
        return mAnimationList.getFramePattern();
    }

    public int getStartFrameIndex() {
        return mStartFrameIndex;
    }

    public int getFinishFrameIndex() {
        return mFinishFrameIndex;
    }

    public int getFullAnimationFramesCount() {
        return mAnimationList.getFrameCount();
    }

    /**
     * Continuing requires the same folder and name and a frame strictly after the current finish.
     * With finish 4, frames 5 or 9 are accepted but 4 or 2 are not, so a replay from the start
     * opens a new set. Gaps are allowed.
     */
    public boolean canBeAppendedBy(FrameSequence animFrames, int firstFrameNo) {
        return mAnimationList.getFolder().equals(animFrames.getFolder()) &&
                mAnimationList.getName().equals(animFrames.getName()) &&
                mFinishFrameIndex < firstFrameNo;
    }

    public FrameSequence getAnimationList() {
        return mAnimationList;
    }

    public String dump() {
        return String.format("Animation list: [%s], start [%d], finish [%d]", mAnimationList.getFramePattern(), mStartFrameIndex, mFinishFrameIndex);
    }

    public List<AnimationSprite> getAnimationLayers() {
        return mAnimationLayers;
    }

    /**
     * Draws frame index with its layers and writes a JPEG at quality 100 to tmp.jpg. Every call
     * overwrites that one file and returns its path, or null if it cannot be written, so use the
     * file before the next call.
     */
    public String createComposition(Context context, int index) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        Bitmap bitmap = mAnimationList.decodeFrame(context, index, opts);
        Bitmap finalDrawing = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        Paint paint = new Paint();
        Canvas canvas = new Canvas(finalDrawing);
        // The frame is copied onto a fresh bitmap of the same size and config. This lets the
        // decoded source be recycled right away while layers are painted on top of the copy.
        canvas.drawBitmap(bitmap, 0, 0, paint);
        bitmap.recycle();

        File utensilsDir = new File(context.getExternalFilesDir(null), "animations/utensils");
        String utensilsDirPath = utensilsDir.getAbsolutePath();
        for (AnimationSprite objectAnimation : mAnimationLayers) {
            String bitmapFilePath;
            // Mirrored sprites use one still image at name/name.png. Other sprites use the image
            // matching this frame, under the animation's full name, with the index padded to three
            // digits, so index 7 reads 007.png.
            if (objectAnimation.isMirrored()) {
                bitmapFilePath = String.format("%s/%s/%s.png", utensilsDirPath, objectAnimation.getName(), objectAnimation.getName());
            } else {
                bitmapFilePath = String.format("%s/%s/%s/%03d.png", utensilsDirPath, objectAnimation.getName(), mAnimationList.getFullName(), index);
            }
            Bitmap objectBitmap = BitmapFactory.decodeFile(bitmapFilePath);
            canvas.drawBitmap(objectBitmap, objectAnimation.getY(), objectAnimation.getX(), paint);
            objectBitmap.recycle();
        }
        File file = new File(context.getExternalFilesDir(null), "tmp.jpg");
        try {
            OutputStream outputStream = new BufferedOutputStream(
                    new FileOutputStream(file)
            );
            // The finally block closes the stream even when compress throws. A failure to open or
            // to write turns the result into null.
            try {
                finalDrawing.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            } finally {
                outputStream.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            file = null;
        } catch (IOException e) {
            e.printStackTrace();
            file = null;
        }

        // The composed bitmap is recycled whether or not writing succeeded.
        finalDrawing.recycle();

        return file != null ? file.getAbsolutePath() : null;
    }
}
