/*
 * Runs video generation off the UI thread by handing the logged fragments, frame size, splash path
 * and output path to a native method. Progress is counted in frames: the maximum is the sum of the
 * fragments' frame counts, fixed in the constructor. Each incrementProgress call adds one and
 * publishes it. The listener hears progress, completion or cancellation on the UI thread, and
 * callbacks are skipped while no listener is set.
 */
package com.bridetro.talkingsmeshariki.video.log;

import android.content.Context;
import android.os.AsyncTask;

import com.bridetro.talkingsmeshariki.utils.Logger;
import com.bridetro.talkingsmeshariki.video.facebook.VideoShareHandler;

public class GenerateVideoTask extends AsyncTask<Void, Integer, Void> {
    private static final String TAG = GenerateVideoTask.class.getSimpleName();
    private GenerateVideoTaskListener mListener;
    private int mProgress;
    private final int mMaxProgress;
    private final Context mContext;
    private final int mWidth;
    private final int mHeight;
    private final VideoShareHandler mShare;
    private final VideoFragment[] mVideoFragments;
    private final String mOutputPath;
    private final String mSplashPath;

    public interface GenerateVideoTaskListener {
        void onDone(VideoShareHandler share, String videoPath);
        void onProgress(int progress, int maxProgress);
        void onCancel(VideoShareHandler share, String videoPath);
    }

    public GenerateVideoTask(Context context, int width, int height, VideoShareHandler videoShareHandler, VideoFragment[] videoFragments, String splashPath, String outputPath) {
        mContext = context;
        mWidth = width;
        mHeight = height;
        mShare = videoShareHandler;
        mVideoFragments = videoFragments;
        mOutputPath = outputPath;
        // Fragments must be fully logged before construction, because frames added later do not
        // raise the maximum. Speaking fragments count in full here, unlike in
        // FramesLog.getFramesCount.
        mMaxProgress = getMaxProgress(mVideoFragments);
        mSplashPath = splashPath;
    }

    private int getMaxProgress(VideoFragment[] fragments) {
        int result = 0;
        for (VideoFragment fragment : fragments) {
            // Each fragment adds its inclusive frame ranges, so sets 0 to 4 and 10 to 12 give 5 +
            // 3 = 8.
            result += fragment.getFramesCount();
        }
        return result;
    }

    @Override
    protected void onCancelled() {
        Logger.verbose(TAG, "onCancel");
        if (mListener != null) {
            mListener.onCancel(mShare, mOutputPath);
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        Logger.verbose(TAG, "onPostExecute");
        if (mListener != null) {
            mListener.onDone(mShare, mOutputPath);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // The published values are ignored and the field is read instead, so the bar can show a
        // count later than the one that triggered this update.
        Logger.verbose(TAG, "onProgressUpdate");
        if (mListener != null) {
            mListener.onProgress(mProgress, mMaxProgress);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        generateVideo(mVideoFragments, mContext, mWidth, mHeight, mSplashPath, mOutputPath);

        return null;
    }

    public void setGenerateVideoTaskListener(GenerateVideoTaskListener listener) {
        mListener = listener;
    }

    /**
     * Implemented in native code.
     */
    private native int generateVideo(VideoFragment[] fragments, Context context, int frameWidth, int frameHeight, String splashPath, String outputPath);
    /**
     * publishProgress hands the update to the UI thread, where onProgressUpdate reports it. It has
     * no effect once the task is cancelled.
     */
    public void incrementProgress() {
        mProgress++;
        this.publishProgress(mProgress);
    }
}
