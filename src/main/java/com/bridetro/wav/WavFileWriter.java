/*
 * Writes audio samples to files on a background HandlerThread and registers them with
 * SoundManager. writeToFileAsync builds a timestamped path in the external cache directory, posts
 * a WRITE_WAV message carrying the samples and the path, and returns the path at once.
 * handleMessage runs on the writer thread: it writes the WAV through the SoundTouch encoder, calls
 * addSound, and calls the idle listener once no WAV writes remain queued. deleteWavFiles queues
 * removal of every .wav file in that directory, and isIdle combines the pending counter with the
 * writing flag.
 */
package com.bridetro.wav;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.bridetro.soundtouch.jni.SoundTouch;
import com.bridetro.talkingsmeshariki.sound.SoundManager;
import com.bridetro.talkingsmeshariki.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

public class WavFileWriter implements Handler.Callback {

    private static final String TAG = WavFileWriter.class.getSimpleName();
    private static final FilenameFilter WAV_FILTER = new WavFilenameFilter();

    // message ids handled on the writer thread
    private static final int WRITE_WAV = 1;
    private static final int DELETE_WAVS = 2;
    private static final int WRITE_RAW = 3;

    /**
     * Bundle keys for passing the samples and the target path from writeToFileAsync to
     * handleMessage.
     */
    private static final String KEY_SAMPLE = "KEY_SAMPLE";
    private static final String KEY_FILE_PATH = "KEY_FILE_PATH";

    private final File dataFileDirectory;
    private final int sampleRate;
    private Handler handler;
    private SoundTouch encoder;
    private SoundManager fileCallback;
    private WriteIdleListener listener;
    private volatile boolean writing = false;
    // WAV writes sent and not yet handed to SoundManager, counted from the send, so isIdle also
    // covers the time between dequeuing a message and handling it.
    private final AtomicInteger pendingWrites = new AtomicInteger();

    /**
     * getExternalCacheDir returns null when external storage is unavailable, and the log call
     * below dereferences the result, so that storage must be present.
     */
    public WavFileWriter(final Context context,
                         final int sampleRate,
                         final SoundManager fileCallback) {

        this.dataFileDirectory = context.getExternalCacheDir();

        Logger.verboseFormatted(TAG, "init: dataFileDirectory=%s",
                dataFileDirectory.getAbsolutePath());

        // Each instance starts its own writer thread, which runs until stopThread quits its
        // looper.
        HandlerThread writerThread = new HandlerThread("WavFileWriter thread");
        writerThread.start();
        this.handler = new Handler(writerThread.getLooper(), this);

        this.encoder = new SoundTouch();
        this.sampleRate = sampleRate;
        this.fileCallback = fileCallback;
    }

    public String writeToFileAsync(final short[] sample) {
        Logger.verboseFormatted(TAG, "writeToFileAsync: sample.length=%d",
                sample.length);

        // The name comes from the current time in milliseconds, so two writes in the same
        // millisecond share a path and the later one overwrites the earlier.
        String baseName = String.format("speech_%d.wav",
                Calendar.getInstance().getTimeInMillis());
        File speechFile = new File(dataFileDirectory, baseName);
        String speechFilePath = speechFile.getAbsolutePath();

        Message msg = handler.obtainMessage(WRITE_WAV);
        Bundle bundle = new Bundle();
        bundle.putShortArray(KEY_SAMPLE, sample);
        bundle.putString(KEY_FILE_PATH, speechFilePath);
        msg.setData(bundle);
        // The counter rises before the send, so isIdle is already false when this method returns.
        pendingWrites.incrementAndGet();
        msg.sendToTarget();

        // The path is returned before the file exists; it is written only when the writer thread
        // handles the message.
        return speechFilePath;
    }

    @Override
    public boolean handleMessage(final Message msg) {

        Logger.verboseFormatted(TAG, "handleMessage: id=%d", msg.what);

        if (msg.what == WRITE_WAV) {

            writing = true;

            String filePath = msg.getData().getString(KEY_FILE_PATH);

            Logger.verboseFormatted(TAG, "handleMessage: writing file to %s",
                    filePath);

            short[] sample = msg.getData().getShortArray(KEY_SAMPLE);

            encoder.writeWavFile(filePath, sample, sampleRate);

            File file = new File(filePath);

            // The file is registered with SoundManager only after it has been fully written.
            fileCallback.addSound(file);

            writing = false;
            pendingWrites.decrementAndGet();

            Logger.debug(TAG, "handleMessage: writing finished");

        } else if (msg.what == WRITE_RAW) {

            // The raw branch writes two line breaks, then one decimal sample per line. Any failure
            // is rethrown as an Error that nothing here catches.
            writing = true;

            String filePath = msg.getData().getString(KEY_FILE_PATH);

            Logger.verboseFormatted(TAG, "handleMessage: writing raw file to %s",
                    filePath);

            short[] sample = msg.getData().getShortArray(KEY_SAMPLE);

            File f = new File(filePath);

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(f);
                PrintWriter pw = new PrintWriter(fos);
                pw.println("\n");
                for (int i = 0; i < sample.length; i++) {
                    pw.println(String.valueOf(sample[i]));
                }
                pw.flush();
                fos.flush();
                fos.close();
            } catch (Throwable t) {
                throw new Error(t);
            }

            writing = false;

            Logger.debug(TAG, "handleMessage: writing finished");

        } else if (msg.what == DELETE_WAVS) {

            // listFiles returns null if the directory cannot be read, and that case is treated as
            // no files.
            File[] wavFiles = dataFileDirectory.listFiles(WAV_FILTER);

            if (wavFiles == null || wavFiles.length == 0) {
                Logger.debug(TAG, "handleMessage: NO files to delete");
                return true;
            }

            Logger.verboseFormatted(TAG, "handleMessage: %d files to delete",
                    wavFiles.length);

            // Each file is removed from SoundManager before it is deleted; a failed delete is only
            // logged.
            for (File f : wavFiles) {
                fileCallback.removeSound(f);
                boolean deleted = f.delete();
                Logger.verboseFormatted(TAG, "handleMessage: deleting %s - %b",
                        f.getName(), deleted);
            }

            // Returns early, so deleting files never triggers onIdle.
            return true;
        }

        // Queued WAV writes keep onIdle from firing, so it fires only after the last queued write
        // finishes.
        boolean thereAreNoMessages = !handler.hasMessages(WRITE_WAV);
        if (listener != null && thereAreNoMessages) {
            listener.onIdle();
        }

        return true;
    }

    public void stopThread() {
        // Looper.quit discards messages still queued, so writes that were sent but not handled
        // never decrement pendingWrites, and isIdle then stays false.
        handler.getLooper().quit();
    }

    public boolean isIdle() {
        return pendingWrites.get() == 0 && !writing;
    }

    public void setListener(final WriteIdleListener listener) {
        this.listener = listener;
    }

    /**
     * Handled in order behind writes already queued, so files from those writes are written first
     * and then deleted as well.
     */
    public void deleteWavFiles() {
        handler.obtainMessage(DELETE_WAVS).sendToTarget();
    }
}
