/*
 * Downloads a video's thumbnail into a per-video folder under the cache directory on a background
 * thread, then reports to a listener on the UI thread. doInBackground resolves cacheDir/id and
 * refuses it if its canonical path falls outside the cache. It then fetches imageUrl and, on HTTP
 * 200, writes screenshot.jpg and records its absolute path on the item. deliverResult treats a set
 * local path as success and a null one as failure.
 */
package com.bridetro.youtube.feed;

import android.os.AsyncTask;

import com.bridetro.youtube.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageDownloadTask extends AsyncTask<VideoItem, Void, VideoItem> {

    private static final String TAG = ImageDownloadTask.class.getSimpleName();

    /**
     * May be null, in which case the outcome is simply dropped.
     */
    private VideoItemListener listener;

    private File cacheDir;

    public ImageDownloadTask(VideoItemListener listener, File cacheDir) {
        this.listener = listener;
        this.cacheDir = cacheDir;
    }

    @Override
    protected void onPostExecute(VideoItem video) {
        deliverResult(video);
    }

    protected void deliverResult(VideoItem video) {
        // Success is judged only by localImagePath, so for an item with no earlier path, a null
        // image URL, a rejected directory or a non-200 response all report failure.
        if (video.getLocalImagePath() != null) {
            if (listener != null) {
                listener.onImageDownloaded(video);
            }
        } else {
            if (listener != null) {
                listener.onImageDownloadFailed(video);
            }
        }
    }

    @Override
    protected VideoItem doInBackground(VideoItem... params) {
        // Only the first argument is used, so execute must be given at least one item.
        VideoItem video = params[0];

        URL url = null;
        String imageUrl = video.getImageUrl();
        if (imageUrl != null) {
            try {
                url = new URL(imageUrl);
            } catch (MalformedURLException e) {
                Logger.logWarningWithThrowable(TAG, "unable to construct URL", e);
            }
        }

        // The id becomes a path segment, and an id with .. segments would resolve outside
        // cacheDir; the check below catches that.
        File dir = new File(cacheDir, video.getId());

        boolean insideCache = false;
        try {
            insideCache = isInsideDirectory(cacheDir, dir);
        } catch (IOException e) {
            Logger.logWarningWithThrowable(TAG, "unable to resolve image directory", e);
        }

        // A path that cannot be resolved counts as outside, so the item comes back without a local
        // path.
        if (!insideCache) {
            Logger.logWarningFormat(TAG, "image directory %s is outside of cache directory", dir.getPath());
            return video;
        }

        // If the folder cannot be created, opening the output file throws an IOException, which
        // the catch below logs.
        dir.mkdirs();

        File screenshotFile = new File(dir, "screenshot.jpg");

        if (url != null) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.connect();

                int responseCode = conn.getResponseCode();

                // Any other status leaves localImagePath as it was and writes no file.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    copyStream(new BufferedInputStream(conn.getInputStream()),
                            new BufferedOutputStream(new FileOutputStream(screenshotFile)));
                    video.setLocalImagePath(screenshotFile.getAbsolutePath());
                }

            } catch (IOException e) {
                Logger.logWarningWithThrowable(TAG, "Unable to download image", e);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        return video;
    }


    /**
     * Compares canonical paths, which resolve .. and symbolic links. The separator is added to the
     * base so a sibling folder does not match: for base /data/cache and file /data/cache2/x, the
     * prefix /data/cache/ fails. The base itself also fails, since /data/cache lacks the trailing
     * separator. A null base is treated as the current directory.
     */
    private static boolean isInsideDirectory(File base, File file) throws IOException {
        String basePath = (base != null ? base : new File("")).getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Copies in 10240-byte blocks and stops at end of stream or once the task is cancelled. Both
     * streams are closed in every case, including when a read or write throws.
     */
    private final void copyStream(InputStream input, OutputStream output)
            throws IOException {
        try {
            byte[] buff = new byte[10240];

            while (true) {
                int size = input.read(buff);

                if (size == -1 || isCancelled()) {
                    break;
                }

                output.write(buff, 0, size);
            }
        } finally {
            input.close();
            output.close();
        }
    }
}
