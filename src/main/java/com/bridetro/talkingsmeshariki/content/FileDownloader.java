/*
 * Downloads a URL to a local path in one blocking call. It returns true only when the server
 * answers 200 and the copy finishes without an IOException. Any other status returns false without
 * writing a file, and I/O failures are logged and also give false. The copy helper closes both
 * streams itself.
 */
package com.bridetro.talkingsmeshariki.content;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.bridetro.talkingsmeshariki.utils.Logger;

public class FileDownloader {

    private static final String logTag = FileDownloader.class.getSimpleName();

    public static boolean downloadFile(String srcUrl, String dstPath) {
        boolean result = true;
        try {
            URL url = new URL(srcUrl);
            HttpURLConnection netConnection = (HttpURLConnection) url.openConnection();
            // This is a JVM-wide system property, so it affects every later HttpURLConnection in
            // the process, not just this one.
            System.setProperty("http.keepAlive", Boolean.toString(false));
            netConnection.connect();
            if (netConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // Append is false, so an existing file at dstPath is overwritten from the start.
                OutputStream output = new FileOutputStream(dstPath, false);
                InputStream input = new BufferedInputStream(netConnection.getInputStream());
                // start downloading
                copyStream(input, new BufferedOutputStream(output));
            } else {
                // For a non-200 status nothing is written and false is returned.
                result = false;
            }
            netConnection.disconnect();
        } catch (IOException e) {
            Logger.warnThrowable(logTag, "something wrong happened", e);
            result = false;
        }
        return result;
    }

    /**
     * Reads up to 1024 bytes at a time and flushes after each write. It closes the input and then
     * the output in finally, whether or not the copy failed, and rethrows any error so that
     * downloadFile returns false. Closing the buffered output also closes the file stream it
     * wraps.
     */
    private static void copyStream(InputStream is, OutputStream os) throws IOException {
        final int buffer_size = 1024;
        try {
            byte[] bytes = new byte[buffer_size];
            while (true) {
                int count = is.read(bytes);
                if (count == -1)
                    break;
                os.write(bytes, 0, count);
                os.flush();
            }
            os.flush();
        } catch (IOException e) {
            throw e;
        } finally {
            is.close();
            os.close();
        }
    }
}
