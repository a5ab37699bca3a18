/*
 * Downloads one file over HTTP into a local path on an AsyncTask worker thread, with optional
 * Basic authorization, resume of a partial file through a Range request, and percent progress.
 * When path resolution is on, the given URL is first fetched as an XML descriptor and parsed with
 * AnimationPackageHandler. The package whose height is nearest the target then becomes the real
 * download URL. start stores the listener and executes, and doInBackground runs downloadFile.
 * onPostExecute, onProgressUpdate and onCancelled forward results to the listener on the main
 * thread, and the listener is nulled after the final callback. An AsyncTask executes only once, so
 * each download needs a new instance.
 */
package com.bridetro.talkingsmeshariki.install;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import com.bridetro.talkingsmeshariki.utils.Logger;

public class DownloadTask extends AsyncTask<String, Integer, Boolean> {

  private static final String TAG = DownloadTask.class.getSimpleName();
  /**
   * When true, a local file whose length equals the server's length counts as done without a
   * request, and a 416 reply counts as success.
   */
  private final boolean skipExisting;
  /**
   * Used to choose among the descriptor's packages; the width constructor argument is accepted but
   * not stored.
   */
  private final int targetHeight;
  /**
   * Expected final file size in bytes, set just before copying and used as the denominator for
   * progress percentages.
   */
  private long totalLength;
  /**
   * When true, the first URL is a descriptor to resolve rather than the file itself.
   */
  private final boolean needsPathResolve;
  private DownloadListener listener;
  /**
   * Adds the Basic Authorization header to every request this task makes: the descriptor, the HEAD
   * and the file.
   */
  private final boolean authenticated;

  public DownloadTask(int width, int height, boolean skipExisting) {
    // Defaults to authenticated requests and descriptor path resolution.
    this(width, height, skipExisting, true, true);
  }

  public DownloadTask(int width, int height, boolean skipExisting, boolean authenticated,
      boolean needsPathResolve) {
    this.targetHeight = height;
    this.skipExisting = skipExisting;
    this.authenticated = authenticated;
    this.needsPathResolve = needsPathResolve;
  }

  /**
   * Must be called on the main thread, at most once per instance; the argument order url,
   * destination becomes params[0] and params[1] in downloadFile.
   */
  public void start(String url, String destination, DownloadListener listener) {
    this.listener = listener;
    this.execute(url, destination);
  }

  public void cancelDownload() {
    // cancel(false) does not interrupt the worker. The read loops poll isCancelled and stop after
    // the current buffer, and AsyncTask then calls onCancelled instead of onPostExecute.
    this.cancel(false);
  }

  @Override
  protected void onCancelled() {
    if (listener != null) {
      listener.onDownloadFinished(true);
    }
    listener = null;
  }

  /**
   * Success reports finished with cancelled=false; every failure reports error code -1, with no
   * detail about the cause.
   */
  protected void handleResult(Boolean result) {
    if (listener != null) {
      if (result) {
        listener.onDownloadFinished(false);
      } else {
        listener.onDownloadError(-1);
      }
    }
    listener = null;
  }

  /**
   * Only the first published value is forwarded.
   */
  protected void handleProgress(Integer... values) {
    if (listener != null) {
      listener.onDownloadProgress(values[0]);
    }
  }

  /**
   * Uses HEAD to learn the remote size without the body. Returns -1 on a non-200 reply, and also
   * when the server sends no Content-Length, since getContentLength then returns -1. An
   * IOException propagates to the caller.
   */
  private int fetchContentLength(String urlString) throws IOException {
    int total = -1;
    boolean headSuccessful = false;
    URL url = new URL(urlString);
    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
    if (authenticated) {
      urlConnection.setRequestProperty("Authorization", "Basic <CONTENT_SERVER_CREDENTIALS>");
    }
    urlConnection.setRequestMethod("HEAD");
    int responseCode = urlConnection.getResponseCode();
    headSuccessful = responseCode == HttpURLConnection.HTTP_OK;
    if (!headSuccessful) {
      Logger.warnFormatted(TAG, "unable to get file info from server: responseCode=%d",
          responseCode);
    } else {
      total = urlConnection.getContentLength();
    }
    urlConnection.disconnect();
    return total;
  }

  protected Boolean downloadFile(String... params) {
    // http.keepAlive is a JVM-wide system property, so this disables connection reuse for every
    // HttpURLConnection in the process.
    System.setProperty("http.keepAlive", Boolean.toString(false));
    boolean result = false;
    String urlString = params[0];
    String outputFilePath = params[1];
    // In resolve mode the whole descriptor is read into memory; a failed fetch, no usable package
    // or cancellation all end in false.
    if (needsPathResolve) {
      Logger.verboseFormatted(TAG, "Start downloading %s", urlString);
      byte[] data = fetchBytes(urlString);
      if (data != null && !isCancelled()) {
        urlString = extractPackagePath(data);
        if (urlString == null || isCancelled()) {
          return false;
        }
      } else {
        return false;
      }
    }
    Logger.verboseFormatted(TAG, "Start downloading %s", urlString);
    URL url = null;
    try {
      url = new URL(urlString);
    } catch (MalformedURLException e) {
      Logger.error(TAG, "url string " + urlString + " is malformed");
    }
    if (url == null) {
      return false;
    }
    File outFile = new File(outputFilePath);
    long progress = 0;
    int actualLength = 0;
    // An existing local file's length becomes the resume offset. The server size is then required,
    // and failing to get it aborts the download instead of restarting it.
    if (outFile.exists()) {
      progress = outFile.length();
      try {
        actualLength = fetchContentLength(urlString);
      } catch (IOException e1) {
        Logger.warnFormatted(TAG, "doInBackground: unable to retrieve content length for %s",
            urlString);
        return false;
      }
      if (actualLength == -1) {
        Logger.warnFormatted(TAG, "doInBackground: unable to retrieve content length for %s",
            urlString);
        return false;
      }
    }
    // Worked cases for a 1000-byte remote file: local 300 resumes from 300, and local 1200 resets
    // the offset to 0 so the file is overwritten. Local 1000 returns at once when skipExisting is
    // set; otherwise it asks for a range starting at the end, which HTTP treats as unsatisfiable,
    // so it lands in the 416 branch.
    if (progress > 0) {
      if (progress > actualLength) {
        progress = 0;
      } else if (progress == actualLength) {
        Logger.warnFormatted(TAG, "doInBackground: file already downloaded");
        if (skipExisting) {
          return true;
        }
      }
    }
    Logger.verboseFormatted(TAG, "doInBackground: actualLength=%d, progress=%d", actualLength,
        progress);
    try {
      HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
      if (authenticated) {
        urlConnection.setRequestProperty("Authorization", "Basic <CONTENT_SERVER_CREDENTIALS>");
      }
      // The Range header is sent only when resuming; otherwise the whole file is requested.
      if (progress > 0) {
        urlConnection.setRequestProperty("Range", "bytes=" + progress + "-" + actualLength);
      }
      System.setProperty("http.keepAlive", Boolean.toString(false));
      urlConnection.connect();
      int responseCode = urlConnection.getResponseCode();
      boolean fileOK = responseCode == HttpURLConnection.HTTP_OK
          || responseCode == HttpURLConnection.HTTP_PARTIAL;
      if (fileOK) {
        // A server that ignores the range sends the whole file, which then replaces the part.
        if (responseCode == HttpURLConnection.HTTP_OK) {
          progress = 0;
        }
        // For a 206 reply Content-Length covers only the remainder, so adding the offset gives the
        // full size, for example 700 + 300 = 1000. If the length is unknown (-1), totalLength does
        // not exceed progress and the copy below is skipped.
        totalLength = urlConnection.getContentLength() + progress;
        String contentRange = urlConnection.getHeaderField("Content-Range");
        Logger.verboseFormatted(TAG, "doInBackground: content range = %s", contentRange);
        if (totalLength > progress) {
          InputStream input = new BufferedInputStream(urlConnection.getInputStream());
          // Appends when resuming and truncates when starting from 0.
          OutputStream output = new BufferedOutputStream(
              new FileOutputStream(outputFilePath, progress > 0));
          copyStream(input, output, progress);
        }
        result = true;
      } else if (responseCode == 416) {
        // 416: requested range not satisfiable
        if (outFile.exists()) {
          // With skipExisting the local file is kept and the call counts as success. Otherwise the
          // file is deleted so the next attempt starts from zero, and this attempt still returns
          // false.
          if (!skipExisting) {
            Logger.warn(TAG,
                "doInBackground: currently downloaded file part will be deleted and file downloaded once again");
            boolean deleted = outFile.delete();
            Logger.verboseFormatted(TAG, "doInBackground: %s deleted %b", outFile.getName(), deleted);
          } else {
            result = true;
          }
        }
      } else {
        Logger.warnFormatted(TAG, "doInBackground: responseCode=%d", responseCode);
      }
      Logger.verboseFormatted(TAG, "doInBackground: successful=%b", result);
      urlConnection.disconnect();
    } catch (IOException e) {
      // Any I/O failure while connecting or copying yields false. Bytes already written stay in
      // the file, and the next run resumes from them.
      Logger.warnThrowable(TAG, "something wrong happened", e);
      result = false;
    }
    return result;
  }

  /**
   * Copies in 10 KB chunks, starting the counter at the resume offset so percentages cover the
   * whole file: an offset of 300 of 1000 plus a 100-byte chunk gives 40. Progress is published
   * only when the integer percent changes, which limits UI callbacks. Both streams are closed in
   * the finally block even on error, and cancellation just leaves the loop with a partial file.
   */
  private void copyStream(InputStream input, OutputStream output, long progress) throws IOException {
    long totalLocal = progress;
    int count;
    int lastUpdate = 0;
    try {
      byte data[] = new byte[1024 * 10];
      while ((count = input.read(data)) != -1 && !isCancelled()) {
        output.write(data, 0, count);
        totalLocal += count;
        int progressPercent = (int) ((totalLocal * 100) / totalLength);
        if (progressPercent != lastUpdate) {
          publishProgress(progressPercent);
        }
        lastUpdate = progressPercent;
      }
    } catch (IOException e) {
      throw e;
    } finally {
      input.close();
      output.close();
    }
  }

  /**
   * Reads a complete 200 response into memory. Returns null for a malformed URL, a non-200 code or
   * an I/O error. On cancellation it returns the bytes read so far, so the caller must check
   * isCancelled itself. The streams and connection are released in the finally block, and errors
   * while closing are ignored.
   */
  private byte[] fetchBytes(String urlString) {
    InputStream input = null;
    ByteArrayOutputStream output = null;
    byte[] data = null;
    URL url = null;
    try {
      url = new URL(urlString);
    } catch (MalformedURLException e) {
      Logger.error(TAG, "url string " + urlString + " is malformed");
    }
    if (url == null) {
      return data;
    }
    HttpURLConnection urlConnection = null;
    try {
      urlConnection = (HttpURLConnection) url.openConnection();
      if (authenticated) {
        urlConnection.setRequestProperty("Authorization", "Basic <CONTENT_SERVER_CREDENTIALS>");
      }
      System.setProperty("http.keepAlive", Boolean.toString(false));
      urlConnection.connect();
      int responseCode = urlConnection.getResponseCode();
      if (responseCode != HttpURLConnection.HTTP_OK) {
        Logger.warnFormatted(TAG, "wrong response code  - %d", responseCode);
        return data;
      }
      input = new BufferedInputStream(urlConnection.getInputStream());
      output = new ByteArrayOutputStream(1024 * 10);
      int count;
      byte readBuffer[] = new byte[1024 * 10];
      while ((count = input.read(readBuffer)) != -1 && !isCancelled()) {
        output.write(readBuffer, 0, count);
      }
      data = output.toByteArray();
    } catch (IOException e) {
      Logger.warnFormatted(TAG, "something wrong  with %s", urlString);
      Logger.warnThrowable(TAG, "error: ", e);
    } finally {
      if (input != null) {
        try {
          input.close();
        } catch (IOException e) {
        }
      }
      if (output != null) {
        try {
          output.close();
        } catch (IOException e) {
        }
      }
      if (urlConnection != null) {
        urlConnection.disconnect();
      }
    }
    return data;
  }

  /**
   * Parses the descriptor with a namespace-aware SAX parser so the handler's localName match
   * works. Because the handler exists before parsing starts, packages read before a parse error
   * still take part in the choice. Returns null when no valid package was found.
   */
  private String extractPackagePath(byte[] data) {
    String path = null;
    InputStream is = new ByteArrayInputStream(data);
    AnimationPackageHandler handler = null;
    try {
      SAXParserFactory spf = SAXParserFactory.newInstance();
      spf.setNamespaceAware(true);
      SAXParser parser = spf.newSAXParser();
      XMLReader xmlReader = parser.getXMLReader();
      // External entities are never resolved
      xmlReader.setEntityResolver(new EntityResolver() {
        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
          // Returning an empty source instead of null keeps the parser from fetching the systemId
          // by its default resolution.
          return new InputSource(new StringReader(""));
        }
      });
      handler = new AnimationPackageHandler();
      xmlReader.setContentHandler(handler);
      xmlReader.parse(new InputSource(is));
    } catch (Exception e) {
      Logger.warnThrowable(TAG, "unable to parse raw xml data", e);
    }
    if (handler != null) {
      AnimationPackageInfo pinfo = AnimationPackageInfo.pickClosestHeight(handler.getPackages(), targetHeight);
      if (pinfo != null) {
        Logger.verboseFormatted(TAG, "getPackagePath: picked width=%d, height=%d", pinfo.getWidth(),
            pinfo.getHeight());
      }
      path = pinfo != null ? pinfo.getPath() : null;
    }
    return path;
  }

  @Override
  protected Boolean doInBackground(String... params) {
    return downloadFile(params);
  }

  @Override
  protected void onPostExecute(Boolean result) {
    // Runs on the main thread after doInBackground, but not when the task was cancelled.
    handleResult(result);
  }

  @Override
  protected void onProgressUpdate(Integer... values) {
    handleProgress(values);
  }
}
