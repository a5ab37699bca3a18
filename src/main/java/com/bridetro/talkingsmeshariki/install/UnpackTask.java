/*
 * Extracts a zip archive into a folder on an AsyncTask worker thread, reading either a file
 * through ZipFile or a bundled asset through ZipInputStream, chosen by whether assetPath was set.
 * A start method stores the listener and the optional critical file, then executes with the
 * archive and the destination as params[0] and params[1]. Progress is published as whole
 * percentages only when it changes. The result, an error or a cancel reaches the UnpackListener on
 * the main thread, after which the listener is dropped. The critical file is written under a temp
 * name and renamed into place after the entry loop.
 */
package com.bridetro.talkingsmeshariki.install;

import android.content.res.AssetManager;
import android.os.AsyncTask;

import com.bridetro.talkingsmeshariki.utils.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

class UnpackTask extends AsyncTask<File, Integer, Boolean> {

  private static final String TAG = UnpackTask.class.getSimpleName();

  /**
   * Set by the start methods and nulled after the final callback.
   */
  private UnpackListener listener;

  private int totalEntries;
  /**
   * Starts at 0, so a 0% update is never published.
   */
  private int lastProgress;

  /**
   * Null means no entry is treated specially; otherwise its name is compared, ignoring case, with
   * each entry's file name in any directory.
   */
  private File criticalFile;

  /**
   * For example, an entry named data.bin is written as temp_data.bin in the same directory.
   */
  private String tempFileNamePattern = "temp_%s";
  private String assetPath;
  /**
   * If the AssetManager has been collected, get() returns null and the resulting exception is
   * caught in unpackFromAssets, which then returns false.
   */
  private WeakReference<AssetManager> assetManager;

  @Override
  protected Boolean doInBackground(File... params) {
    return doUnpack(params);
  }

  @Override
  protected void onPostExecute(Boolean result) {
    handleResult(result);
  }

  @Override
  protected void onProgressUpdate(Integer... values) {
    handleProgress(values);
  }

  /**
   * A null critical file throws before execute, so the task never starts. Each instance can be
   * started only once, as execute allows only one run.
   */
  public void startUnpacking(File sourceArchive, File destinationFolder,
                             UnpackListener listener, File criticalFileToUnpackAsLast) {
    if (criticalFileToUnpackAsLast == null) {
      throw new IllegalArgumentException("criticalFileToUnpackAsLast can't be null");
    }

    this.listener = listener;
    criticalFile = criticalFileToUnpackAsLast;

    execute(sourceArchive, destinationFolder);
  }

  public void startUnpacking(File sourceArchive, File destinationFolder,
                             UnpackListener listener) {
    this.listener = listener;
    criticalFile = null;

    execute(sourceArchive, destinationFolder);
  }

  /**
   * Setting assetPath sends doUnpack to the asset branch, which reads from the AssetManager
   * instead of from a file.
   */
  public void startUnpackingFromAssets(String assetPath, File destinationFileForLogging, File destinationFolder,
                                       UnpackListener listener, File criticalFileToUnpackAsLast, AssetManager am) {
    if (criticalFileToUnpackAsLast == null) {
      throw new IllegalArgumentException("criticalFileToUnpackAsLast can't be null");
    }

    this.listener = listener;
    criticalFile = criticalFileToUnpackAsLast;

    this.assetPath = assetPath;
    this.assetManager = new WeakReference<AssetManager>(am);

    execute(destinationFileForLogging, destinationFolder);
  }

  /**
   * Reports canceled=true and drops the listener; the value computed by doInBackground is not
   * delivered.
   */
  @Override
  protected void onCancelled() {
    if (listener != null) {
      listener.onUnpackFinished(true);
    }

    listener = null;
  }

  /**
   * true becomes onUnpackFinished(false); false becomes onUnpackError with -1, the only code this
   * class sends.
   */
  protected void handleResult(Boolean result) {
    if (listener != null) {
      if (result) {
        listener.onUnpackFinished(false);
      } else {
        listener.onUnpackError(-1);
      }
    }

    listener = null;
  }

  protected void handleProgress(Integer... progress) {
    if (listener != null) {
      listener.onUnpackProgress(progress[0]);
    }
  }

  protected Boolean doUnpack(File... params) {
    return assetPath == null ? unpackFromZip(params) : unpackFromAssets(params);
  }

  private boolean unpackFromAssets(File... params) {
    // A destination that cannot be created ends the unpack with false before any entry is read.
    File destination = params[1];
    File zipFile = params[0];

    if (!destination.exists()) {
      boolean result = destination.mkdirs();

      if (!result) {
        Logger.warn(TAG,
            "Error creaing directory for unpacking");
        return false;
      }
    }

    // The number of entries in the bundled archive is fixed
    totalEntries = 2120;

    ZipInputStream zis = null;
    try {
      InputStream input = assetManager.get().open(assetPath);
      zis = new ZipInputStream(input);
      int processedEntries = 0;

      ZipEntry entry;
      // Entries arrive in stream order; copyStream leaves zis open so the next getNextEntry can
      // continue.
      while ((entry = zis.getNextEntry()) != null) {

        Logger.verboseFormatted(TAG, "unpackFromAssets: progress: %d of %d", processedEntries, totalEntries);

        // A cancel leaves the loop, but the critical-file step below still runs. Its return value
        // is then not delivered, since onCancelled replaces onPostExecute.
        if (isCancelled()) {
          break;
        }

        processedEntries++;

        // Directory entries only create the folder and count toward progress; a failed mkdirs,
        // e.g. for a folder that already exists, is not treated as an error.
        if (entry.isDirectory()) {
          File dir = new File(destination, entry.getName());

          boolean created = dir.mkdirs();

          if (!created) {
          }

          updateProgress(processedEntries);

          continue;
        }

        File fileToUnpack = new File(destination, entry.getName());

        // Rejects any entry whose canonical path falls outside the destination, e.g. ../x. The
        // IOException is caught below and the unpack returns false, while files already written
        // are kept.
        if (!fileToUnpack.getCanonicalPath().startsWith(destination.getCanonicalPath() + File.separator)) {
          throw new IOException("Zip entry outside of target directory: " + entry.getName());
        }

        File parentDir = fileToUnpack.getParentFile();
        // Parents are created here because a file entry may come without, or before, its directory
        // entry.
        if (!parentDir.exists()) {
          parentDir.mkdirs();
        }

        fileToUnpack = new File(destination, entry.getName());

        // The critical entry is diverted to its temp name, so it appears under its real name only
        // through the rename after the loop.
        if (criticalFile != null
            && criticalFile.getName().equalsIgnoreCase(
            fileToUnpack.getName())) {
          File tempFile = new File(fileToUnpack.getParentFile(),
              String.format(tempFileNamePattern, fileToUnpack.getName()));
          Logger.verboseFormatted(
              TAG,
              "doInBackground: saving critical file %s to %s",
              fileToUnpack.getName(), tempFile.getName());
          fileToUnpack = tempFile;
        }

        OutputStream os = new BufferedOutputStream(
            new FileOutputStream(fileToUnpack), 8192);

        copyStream(zis, os, false);

        updateProgress(processedEntries);
      }

      // The temp copy must exist, otherwise the archive held no such entry and the unpack fails.
      // Any existing critical file is deleted first, and the rename result becomes the task
      // result.
      if (criticalFile != null) {
        File tempFile = new File(criticalFile.getParentFile(),
            String.format(tempFileNamePattern, criticalFile.getName()));

        if (!tempFile.exists()) {
          Logger.warnFormatted(TAG,
              "doInBackground: file %s does NOT exist",
              tempFile.getAbsolutePath());
          return false;
        }

        if (criticalFile.exists()) {
          Logger.warnFormatted(TAG,
              "doInBackground: file %s already present",
              criticalFile.getAbsolutePath());

          criticalFile.delete();

        }

        boolean result = tempFile.renameTo(criticalFile);

        Logger.verboseFormatted(TAG,
            "doInBackground: renaming back critical file %s to %s result=%b",
            tempFile.getName(), criticalFile.getName(), result);

        return result;

      }
    } catch (final Exception e) {
      Logger.warnThrowable(TAG, "doInBackground: ", e);

      return false;
    } finally {
      if (zis != null) {
        try {
          zis.close();
        } catch (IOException e) {
        }
      }
    }

    return true;
  }

  private boolean unpackFromZip(File... params) {

    File destination = params[1];
    File zipFile = params[0];

    if (!destination.exists()) {
      boolean result = destination.mkdirs();

      if (!result) {
        Logger.warn(TAG,
            "Error creaing directory for unpacking");
        return false;
      }
    }

    ZipFile zf = null;
    try {
      // ZipFile reads the archive's directory, so entries are listed up front and totalEntries is
      // exact. An empty archive skips the loop and never divides by it.
      zf = new ZipFile(zipFile);

      ArrayList<? extends ZipEntry> entries = Collections.list(zf.entries());

      totalEntries = entries.size();

      int processedEntries = 0;

      for (ZipEntry entry : entries) {

        if (isCancelled()) {
          break;
        }

        processedEntries++;

        if (entry.isDirectory()) {
          File dir = new File(destination, entry.getName());

          boolean created = dir.mkdirs();

          if (!created) {
          }

          updateProgress(processedEntries);

          continue;
        }

        File fileToUnpack = new File(destination, entry.getName());

        if (!fileToUnpack.getCanonicalPath().startsWith(destination.getCanonicalPath() + File.separator)) {
          throw new IOException("Zip entry outside of target directory: " + entry.getName());
        }

        File parentDir = fileToUnpack.getParentFile();
        if (!parentDir.exists()) {
          parentDir.mkdirs();
        }

        fileToUnpack = new File(destination, entry.getName());

        if (criticalFile != null
            && criticalFile.getName().equalsIgnoreCase(
            fileToUnpack.getName())) {
          File tempFile = new File(fileToUnpack.getParentFile(),
              String.format(tempFileNamePattern, fileToUnpack.getName()));
          Logger.verboseFormatted(
              TAG,
              "doInBackground: saving critical file %s to %s",
              fileToUnpack.getName(), tempFile.getName());
          fileToUnpack = tempFile;
        }

        OutputStream os = new BufferedOutputStream(
            new FileOutputStream(fileToUnpack), 8192);

        copyStream(zf.getInputStream(entry), os, true);

        updateProgress(processedEntries);
      }

      if (criticalFile != null) {
        File tempFile = new File(criticalFile.getParentFile(),
            String.format(tempFileNamePattern, criticalFile.getName()));

        if (!tempFile.exists()) {
          Logger.warnFormatted(TAG,
              "doInBackground: file %s does NOT exist",
              tempFile.getAbsolutePath());
          return false;
        }

        if (criticalFile.exists()) {
          Logger.warnFormatted(TAG,
              "doInBackground: file %s already present",
              criticalFile.getAbsolutePath());

          criticalFile.delete();

        }

        boolean result = tempFile.renameTo(criticalFile);

        Logger.verboseFormatted(TAG,
            "doInBackground: renaming back critical file %s to %s result=%b",
            tempFile.getName(), criticalFile.getName(), result);

        return result;

      }
    } catch (final Exception e) {
      Logger.warnThrowable(TAG, "doInBackground: ", e);

      return false;
    } finally {
      if (zf != null) {
        try {
          zf.close();
        } catch (IOException e) {
        }
      }
    }

    return true;
  }

  private void updateProgress(int processedEntries) {
    // Integer percent, e.g. 1060 of 2120 entries gives 50. It is published only when it differs
    // from the last value, so each percent is sent at most once per run.
    int progress = (processedEntries * 100) / totalEntries;
    if (progress != lastProgress) {
      lastProgress = progress;
      publishProgress(lastProgress);
    }
  }

  /**
   * Copies in 1 KB chunks; the output is always closed, and the input only when closeInputStream
   * is set. Any Throwable is rethrown through rethrow, so a checked IOException leaves this method
   * without a throws clause.
   */
  private void copyStream(InputStream in, OutputStream out,
                          boolean closeInputStream) {

    try {
      byte[] buffer = new byte[1024];

      int read;

      try {
        while ((read = in.read(buffer)) != -1) {
          out.write(buffer, 0, read);
        }
      } catch (IOException e) {
        throw e;
      } finally {
        if (closeInputStream) {
          in.close();
        }

        out.close();
      }
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  // Rethrows any throwable unchanged without having to declare it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast to T is erased, so the original throwable is thrown unchanged; the RuntimeException
    // return type only lets callers write throw rethrow(e).
    throw (T) thrown;
  }

}
