/*
 * Records 8 kHz mono 16-bit microphone audio on its own thread and cuts it into speech segments
 * using a Speex-based speech check. execute starts a thread that calls run. run goes through
 * prepareAudioReading, which builds the shared static AudioRecord, then readAudioLoop, which reads
 * 160-sample frames and passes them to processFrame, then afterAudioReadingStopped, which stops or
 * releases the recorder. processFrame moves through two state enums: optional noise calibration,
 * then waiting for speech, then recording until enough silence, and it reports each step to the
 * RecordingListener. requestStop and stopAndRelease can be called from another thread; while the
 * read thread is running, they leave the release work to that thread through releaseAfterRead and
 * destroyAfterRead.
 */
package com.bridetro.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.bridetro.speex.Speex;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class VadRecorder implements Runnable {

    private static final String TAG = VadRecorder.class.getSimpleName();

    /**
     * 8000 Hz with 160-sample frames gives 20 ms per frame, so 50 frames make one second.
     */
    private static final int SAMPLE_RATE = 8000;
    private static final int FRAME_SIZE = 160;
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    private static final int AUDIO_SOURCE = MediaRecorder.AudioSource.MIC;

    /**
     * Static, so it is shared by every VadRecorder instance. releaseAudioRecord sets it to null,
     * and prepareAudioReading then builds a new one.
     */
    private static AudioRecord audioRecord;

    private short[] copyBuffer;
    private short peakLevel = -1;

    /**
     * Copies of the frames in the current speech segment; during noise calibration it also serves
     * as the frame counter. getRecordedFrames hands out this same list.
     */
    private LinkedList<short[]> recordedFrames;
    private LinkedList<short[]> pendingFrames;
    private Speex speexProcessor;
    /**
     * Consecutive silent frames seen while RECORDING. It is reset by a speech frame and by resume,
     * but not when speech ends.
     */
    private int silentFrameCount = 0;
    /**
     * Calibration ends when recordedFrames reaches twice this value: 100 frames, which is two
     * seconds at 20 ms per frame.
     */
    private int noiseFrameCount = 50;

    /**
     * The volatile flags are written by callers on other threads and read by the read thread on
     * every pass.
     */
    private volatile boolean cancelled = false;
    private volatile boolean running = false;
    private volatile boolean releaseAfterRead;
    private volatile boolean destroyAfterRead;
    private volatile boolean paused;

    private AudioReadState readState = AudioReadState.IDLE;
    private volatile RecordState recordState;

    private Thread readThread;
    private RecordingListener listener;
    private LinkedBlockingQueue<short[]> frameQueue;
    /**
     * Set by execute before Thread.start, so the new read thread sees the value.
     */
    private boolean measuringNoise;

    /**
     * Speex is set up once per instance with the frame size and sample rate. resetState leaves
     * cancelled true, so nothing is read until execute.
     */
    public VadRecorder(final RecordingListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener can't be null");
        }
        this.listener = listener;
        measuringNoise = false;
        speexProcessor = new Speex();
        speexProcessor.init(FRAME_SIZE, SAMPLE_RATE);
        resetState();
    }

    /**
     * Record state has to go to IDLE before read state does, because goToAudioReadState throws if
     * read state becomes IDLE while record state is anything else.
     */
    private void resetState() {
        releaseAfterRead = false;
        destroyAfterRead = false;
        goToRecordState(RecordState.IDLE);
        goToAudioReadState(AudioReadState.IDLE);
        recordedFrames = new LinkedList<short[]>();
        pendingFrames = new LinkedList<short[]>();
        // cancelled stays true here; execute sets it false only after the reset, just before
        // starting the thread.
        cancelled = true;
        paused = false;
        frameQueue = new LinkedBlockingQueue<short[]>();
    }

    /**
     * Runs on the read thread before the loop. It creates the AudioRecord only if none exists yet;
     * any failure calls onError and cancels reading.
     */
    protected void prepareAudioReading() {

        AudioDebugLog.verbose(TAG, "prepareAudioReading");

        int minBufferSize = AudioRecord.getMinBufferSize(
                SAMPLE_RATE,
                CHANNEL_CONFIG,
                AUDIO_FORMAT);


        // On an error code the listener is told, cancelled is set and no recorder is built, so
        // the read loop exits on its first check.
        if (minBufferSize == AudioRecord.ERROR_BAD_VALUE ||
                minBufferSize == AudioRecord.ERROR) {
            AudioDebugLog.warningFormat(TAG, "prepareAudioReading: " +
                    "Error getting min buffer size=%d", minBufferSize);
            listener.onError();
            cancelReading();
            return;
        }

        // The recorder's internal buffer is five times the platform minimum; for example, a
        // minimum of 640 bytes gives 3200.
        int readBufferSize = minBufferSize * 5;
        AudioDebugLog.verboseFormat(TAG, "prepareAudioReading: " +
                "AudioRecord buffer size=%d", readBufferSize);

        // we share the audio record for both noise detection and vad
        if (audioRecord == null) {
            AudioDebugLog.verbose(TAG, "prepareAudioReading: creating record state");
            // Created only when none exists, so a later execute reuses the same recorder unless
            // requestStop has released it.
            audioRecord = new AudioRecord(
                    AUDIO_SOURCE,
                    SAMPLE_RATE,
                    CHANNEL_CONFIG,
                    AUDIO_FORMAT,
                    readBufferSize);
        }

        if (audioRecord == null) {
            AudioDebugLog.warning(TAG, "prepareAudioReading: audioRecord null");
            listener.onError();
            cancelReading();
        }
    }

    /**
     * Runs until cancelled. The first pass starts recording and sets the states, and each later
     * pass reads one frame. Errors seen here cancel the loop, so the continue that follows leads
     * straight to exit.
     */
    protected void readAudioLoop() throws AudioRecordException {

        AudioDebugLog.verbose(TAG, "doInBackground");

        short[] readBuffer = new short[FRAME_SIZE];

        AudioDebugLog.verboseFormat(TAG, "doInBackground: " +
                "read buffer size=%d", FRAME_SIZE);

        while (!cancelled) {
            if (audioRecord == null) {
                continue;
            }
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                AudioDebugLog.verbose(TAG, "doInBackground: Record NOT initialized");
                AudioDebugLog.warning(TAG, "doInBackground: we were started but not yet initialized!!!");
                cancelReading();
                listener.onError();
                continue;
            }
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {

                AudioDebugLog.verboseFormat(TAG, "doInBackground: " +
                        "starting recording noiseMeasuringNeeded=%b", measuringNoise);

                try {
                    audioRecord.startRecording();
                } catch (Exception e) {
                    AudioDebugLog.warningWithThrowable(TAG, "doAudioReading: ", e);
                    cancelReading();
                    listener.onError();
                    continue;
                }

                // Record state is set to VAD before MEASURING_NOISE is entered, because
                // goToAudioReadState throws unless record state is already VAD. If recording had
                // to be started while record state was already VAD, the loop cancels instead.
                if (recordState != RecordState.VAD) {
                    goToRecordState(RecordState.VAD);

                    if (measuringNoise) {
                        goToAudioReadState(AudioReadState.MEASURING_NOISE);
                    } else {
                        goToAudioReadState(AudioReadState.VAD);
                    }

                    AudioDebugLog.verboseFormat(TAG, "doInBackground: state=%s", recordState.toString());
                    // The first frame is read on the next pass, once both states are set.
                    continue;
                } else {
                    AudioDebugLog.warning(TAG, "doInBackground: we did NOT manage to start recorded");
                    cancelReading();
                    continue;
                }
            }

            // Returns the number of shorts read, or a negative error code.
            int result = audioRecord.read(readBuffer, 0, readBuffer.length);

            // Read errors leave the loop as AudioRecordException; run catches it, cancels, and
            // calls onError.
            if (result == AudioRecord.ERROR_BAD_VALUE) {
                throw new AudioRecordException("ERROR_BAD_VALUE audioRecord.read");
            }

            if (result == AudioRecord.ERROR_INVALID_OPERATION) {
                throw new AudioRecordException("ERROR_INVALID_OPERATION audioRecord.read");
            }

            if (result == 0) {
                AudioDebugLog.warning(TAG, "doInBackground: we have zero data");
                continue;
            }

            // While paused, frames still go to speexProcessor.update but are neither stored nor
            // checked for speech.
            if (paused) {
                speexProcessor.update(readBuffer);
            } else {
                processFrame(readBuffer);
            }

        }
        AudioDebugLog.verbose(TAG, "doInBackground: finished. isCancelled=" + cancelled);
    }

    /**
     * Runs on the read thread after the loop ends. Because requestStop and stopAndRelease set the
     * deferred flags while the thread runs, the recorder and Speex are released here after the
     * last read, not from the caller's thread.
     */
    protected void afterAudioReadingStopped() {

        AudioDebugLog.verbose(TAG, "afterAudioReadingStopped: stopping");

        if (releaseAfterRead) {
            releaseAudioRecord();
        } else if (audioRecord != null) {
            try {
                audioRecord.stop();
                AudioDebugLog.verbose(TAG, "afterAudioReadingStopped: stopped");
            } catch (IllegalStateException ise) {
                AudioDebugLog.warningWithThrowable(TAG, "afterAudioReadingStopped: ", ise);
            }
        }

        if (destroyAfterRead) {
            releaseSpeex();
        }
    }

    /**
     * Cancels the loop. running is read under the same lock run uses to set it: if the thread is
     * running, release is left to afterAudioReadingStopped; otherwise it happens here at once.
     */
    public void requestStop() {
        cancelReading();
        synchronized (this) {
            if (running) {
                releaseAfterRead = true;
            }
        }
        if (!releaseAfterRead) {
            releaseAudioRecord();
        }
    }

    private synchronized void releaseAudioRecord() {
        AudioDebugLog.verbose(TAG, "releaseAudioRecord");
        if (audioRecord != null) {
            audioRecord.release();
        }
        audioRecord = null;
    }

    /**
     * readBuffer is reused for every read, so each stored frame has to be a separate copy.
     */
    private void storeFrame(final short[] readBuffer) {
        copyBuffer = new short[readBuffer.length];
        System.arraycopy(readBuffer, 0, copyBuffer, 0, readBuffer.length);
        recordedFrames.add(copyBuffer);
        copyBuffer = null;
    }

    /**
     * Enforces two rules: MEASURING_NOISE may only follow record state VAD, and IDLE only record
     * state IDLE. Breaking either throws Error, after readState has already been assigned.
     */
    private void goToAudioReadState(final AudioReadState state) {
        AudioDebugLog.verboseFormat(TAG, "goToAudioReadState: %s", state);
        readState = state;
        if (readState == AudioReadState.MEASURING_NOISE &&
                recordState != RecordState.VAD) {
            throw new Error("Invalid state transition to MEASURING_NOISE " +
                    "in goToAudioReadState, recordState was " + recordState);
        }
        if (readState == AudioReadState.IDLE &&
                recordState != RecordState.IDLE) {
            throw new Error("Invalid state transition to IDLE " +
                    "in goToAudioReadState, recordState was " + recordState);
        }
    }

    private void goToRecordState(final RecordState state) {
        AudioDebugLog.verboseFormat(TAG, "goToRecordState: %s", state);
        recordState = state;
    }

    /**
     * Called once per frame while not paused. During calibration it stores frames until 100 have
     * been seen. In VAD it waits for 20 consecutive speech frames. In RECORDING it stores every
     * frame until 12 silent frames in a row, then pauses and calls onSpeechEnded.
     */
    private void processFrame(final short[] readBuffer) {

        boolean speechEnded = false;

        if (recordState == RecordState.IDLE) {
            return;
        }

        if (readState == AudioReadState.MEASURING_NOISE) {

            // lets pass measured to speex and store it,
            // while we not reach noise sample size
            // accumulating calibration data
            speexProcessor.update(readBuffer);
            storeFrame(readBuffer);
            // With noiseFrameCount 50, the 100th frame clears the calibration frames, switches
            // read state to VAD and fires onNoiseMeasured. Record state stays VAD, so the next
            // frame starts speech detection.
            if (recordedFrames.size() == (noiseFrameCount * 2)) {
                AudioDebugLog.verbose(TAG, "process: noise recording finished");
                recordedFrames.clear();
                goToAudioReadState(AudioReadState.VAD);
                listener.onNoiseMeasured();
                return;
            }
            return;

        } else if (readState == AudioReadState.IDLE) {
            return;
        }

        // recordState can be VAD, PAUSED and RECORDING
        if (recordState == RecordState.VAD) {
            // speech started or not?
            boolean isSpeech = speexProcessor.preprocess(readBuffer, readBuffer.length);

            // A single non-speech frame throws away the frames gathered so far, so speech has to
            // be seen in consecutive frames.
            if (!isSpeech) {
                recordedFrames.clear();
                return;
            }

            // The first 20 speech frames are stored (400 ms). The 21st switches to RECORDING and
            // is stored further down, so the segment starts with 21 frames.
            if (recordedFrames.size() < 20) {
                storeFrame(readBuffer);
                return;
            }

            goToRecordState(RecordState.RECORDING);

            // paused can be set from another thread after the loop checks it, so onSpeechStarted
            // is skipped in that case.
            if (!paused) {
                listener.onSpeechStarted();
            }

            AudioDebugLog.verboseFormat(TAG, "process: state=%s", recordState.toString());

        } else if (recordState == RecordState.RECORDING) {

            boolean isSilent;

            // speech ended or not?
            if (paused) {
                // A pause ends the segment at once, without waiting for silence.
                speechEnded = true;
            } else {
                isSilent = !speexProcessor.preprocess(readBuffer, readBuffer.length);
                if (isSilent) {
                    // The first 11 silent frames in a row only raise the count from 0 to 11. The
                    // 12th sees 11 > 10 and ends speech, about 240 ms of silence.
                    if (silentFrameCount > 10) {
                        // do we have enough silence
                        speechEnded = true;
                    } else {
                        // append silent frame
                        silentFrameCount++;
                    }
                } else {
                    silentFrameCount = 0;
                }
            }

            // Record state goes back to VAD and the recorder pauses itself, so later frames only
            // reach speexProcessor.update until resume is called.
            if (speechEnded) {
                AudioDebugLog.verbose(TAG, "process: end of speech reached");
                goToRecordState(RecordState.VAD);
                pause();
            }
        }

        // Stores the frame that began recording, every RECORDING frame including the silent tail,
        // and the frame that ended speech.
        storeFrame(readBuffer);

        if (speechEnded) {
            AudioDebugLog.verboseFormat(TAG, "process: recordedDataQueue.size=%d",
                    recordedFrames.size());

            // The listener can read the segment through getRecordedFrames; resume clears that
            // list.
            listener.onSpeechEnded(recordedFrames.size() > 0);
        }
    }

    /**
     * Largest absolute sample; for example {3, -7, 5} gives 7, and an empty array gives 0.
     * Math.abs(-32768) is 32768, which wraps to -32768 when cast to short, so such samples never
     * raise the maximum.
     */
    public static short maxAbsSample(final short[] readBuffer) {
        short max = 0;
        for (short s : readBuffer) {
            max = (short)Math.max(max, (short)Math.abs(s));
        }
        return max;
    }

    /**
     * Returns the live list, not a copy. resume clears it and resetState replaces it.
     */
    public List<short[]> getRecordedFrames() {
        return recordedFrames;
    }

    /**
     * Clearing paused also means a later resume does nothing until the recorder pauses again.
     */
    public void cancelReading() {
        cancelled = true;
        paused = false;
    }

    @Override
    public void run() {

        // Proceeds only on the thread created by execute; calling run from any other thread
        // returns at once.
        if (Thread.currentThread().getId() != readThread.getId()) {
            return;
        }

        synchronized (this) {
            running = true;
        }

        // Order matters: prepare the recorder, read until cancelled or an error, then clear
        // running before afterAudioReadingStopped, so a stop request made after this point
        // releases directly.
        prepareAudioReading();
        try {
            readAudioLoop();
        } catch (AudioRecordException e) {
            AudioDebugLog.warningWithThrowable(TAG, "run: ", e);
            cancelReading();
            listener.onError();
        }
        synchronized (this) {
            running = false;
        }
        afterAudioReadingStopped();
    }

    /**
     * With measuringNoise set, the existing state is kept, and MEASURING_NOISE is entered on the
     * read thread once recording starts. Otherwise the state is reset and read state set to VAD.
     * A read thread still running from an earlier call is stopped and waited for first.
     */
    public void execute(boolean measuringNoise) {
        this.measuringNoise = measuringNoise;
        cancelReading();
        if (readThread != null) {
            try {
                // Joining first keeps the old read thread from touching the lists and states that
                // are reset next. If interrupted, the interrupt status is restored and execution
                // carries on without waiting further.
                readThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        AudioDebugLog.verboseFormat(TAG, "execute: measuringNeeded=%b", measuringNoise);
        if (!this.measuringNoise) {
            resetState();
            goToAudioReadState(AudioReadState.VAD);
        }
        // resetState leaves cancelled true, so it is cleared only here, right before the new
        // thread starts.
        cancelled = false;
        readThread = new Thread(this, "AudioRecordTask read audio thread");
        readThread.start();
    }

    /**
     * Acts only when paused. During noise measurement the calibration frames are kept; otherwise
     * the finished segment is dropped. Record state returns to VAD and read state is left as it
     * is.
     */
    public void resume() {
        AudioDebugLog.verbose(TAG, "resume");
        if (paused) {
            if (readState != AudioReadState.MEASURING_NOISE) {
                pendingFrames.clear();
                recordedFrames.clear();
            }
            silentFrameCount = 0;
            goToRecordState(RecordState.VAD);
            paused = false;
        }
    }

    public void pause() {
        AudioDebugLog.verbose(TAG, "pause");
        paused = true;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Like requestStop, but also destroys the Speex processor. destroyAfterRead is set before
     * requestStop so that afterAudioReadingStopped sees both flags.
     */
    public void stopAndRelease() {

        AudioDebugLog.verbose(TAG, "stopAndReleaseEverything");

        synchronized (this) {
            if (running) {
                destroyAfterRead = true;
            }

        }

        requestStop();

        if (!destroyAfterRead) {
            releaseSpeex();
        }
    }

    /**
     * The field is set to null after destroy, so a second call does nothing.
     */
    private synchronized void releaseSpeex() {
        AudioDebugLog.verbose(TAG, "stopAndReleaseEverything");

        if (speexProcessor != null) {
            speexProcessor.destroy();
            speexProcessor = null;
        }
    }
}
