package com.bridetro.talkingsmeshariki.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtils {

    private static final String TAG = "FileUtils";

    private FileUtils() {
    }

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * @return a new .mp4 path in the app's cache, unique for each generated video
     */
    public static String newVideoPath(Context context) {
        File dir = context.getExternalCacheDir();
        return new File(dir, "video_" + System.currentTimeMillis() + ".mp4").getAbsolutePath();
    }

    public static void deleteFile(String path) {
        if (path != null) {
            new File(path).delete();
        }
    }

    public static boolean galleryFileExists(Context context, String fileName) {
        return new File(galleryPath(context, fileName)).exists();
    }

    public static String galleryPath(Context context, String fileName) {
        return new File(galleryDir(context), fileName).getAbsolutePath();
    }

    /**
     * Copies the file into the gallery folder under its own name.
     */
    public static void copyToGallery(Context context, String path) {
        File source = new File(path);
        File dir = galleryDir(context);
        dir.mkdirs();
        try {
            InputStream in = new FileInputStream(source);
            try {
                OutputStream out = new FileOutputStream(new File(dir, source.getName()));
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Logger.errorThrowable(TAG, "copyToGallery: " + path, e);
        }
    }

    private static File galleryDir(Context context) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), context.getPackageName());
    }
}
