/*
 * Runs a talk-back loop: record speech with voice activity detection, then play it back reshaped
 * by the current voice while the scene animates. Recorder, playback and scene callbacks mostly
 * post SceneMessage codes to a handler on a private HandlerThread, and handleMessage runs them one
 * at a time. START_PLAYER moves sample processing and playback start onto a new thread. audioState
 * decides whether a queued recorder start still runs, and paused makes the handler drop every
 * message except DESTROY. start registers the listener and queues the first recording with noise
 * measuring; requestDestroy queues the teardown that also ends the thread.
 */
package com.bridetro.talkingsmeshariki;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.bridetro.audio.AudioPlayback;
import com.bridetro.audio.RecordingListener;
import com.bridetro.audio.SimpleCallback;
import com.bridetro.audio.VadRecorder;
import com.bridetro.soundtouch.SoundTouchProcessor;
import com.bridetro.talkingsmeshariki.animation.AnimationState;
import com.bridetro.talkingsmeshariki.animation.AnimationStateListener;
import com.bridetro.talkingsmeshariki.animation.PlaybackHandler;
import com.bridetro.talkingsmeshariki.preferences.PreferencesHelper;
import com.bridetro.talkingsmeshariki.utils.Logger;
import com.bridetro.talkingsmeshariki.voice.Voice;
import com.bridetro.talkingsmeshariki.voice.VoiceManager;
import com.bridetro.talkingsmeshariki.sound.SoundManager;
import com.bridetro.talkingsmeshariki.statistics.AnalyticsTracker;
import com.bridetro.wav.WavFileWriter;

import java.util.Iterator;
import java.util.List;

/**
 * Acts as its own handler callback, as the recorder's listener, as the completion callback handed
 * to playback and as the scene's state listener.
 */
public class SceneController implements Handler.Callback, RecordingListener, SimpleCallback,
        AnimationStateListener
{
    private static final String TAG = SceneController.class.getSimpleName();
    private static final double GAIN_FACTOR = Math.pow(10, 4.5);
    /**
     * Largest value a 16-bit sample can hold; louder results are clamped to it.
     */
    private static final int MAX_POSSIBLE_SAMPLE_VALUE = 32767;
    /**
     * Read by PlaybackRunnable when it runs; true makes startPlayer cut a recording of three
     * seconds or more down to the faded three-second demo.
     */
    boolean demoMode;
    private boolean destroyed;
    /**
     * RECORDING lets a queued START_RECORDER run; IDLE makes handleMessage skip it. Written from
     * scene callbacks and read on the handler thread.
     */
    private AudioState audioState;
    /**
     * While true, handleMessage discards every message except DESTROY, so queued starts and stops
     * are lost, not deferred.
     */
    private boolean paused;
    private PlaybackHandler scene;
    private Handler handler;
    private AudioManager audioManager;
    private AudioPlayback audioPlayback;
    /**
     * Created lazily by startRecorder and then reused; onError and destroy set it to null so the
     * next start builds a new one.
     */
    private VadRecorder recorder;
    /**
     * Built on the handler thread when the first message arrives; null before that.
     */
    private VoiceManager voiceManager;
    /**
     * Set when the recorder reports the noise level; NOISE_MEASURING_FINISHED reaches the listener
     * only once this is true.
     */
    private boolean noiseMeasured;
    private Context context;
    private SceneListener listener;
    /**
     * Voice applied to the next playback; null means recordings end in PLAYBACK_FINISHED without
     * being played.
     */
    private Voice voice;
    private AnalyticsTracker statistics;
    private WavFileWriter wavWriter;
    private boolean encodingEnabled;
    /**
     * Value returned by the WAV writer for the latest playback; reset to null at the start of each
     * startPlayer, so it stays null when encoding is off or nothing is played.
     */
    private String encodedAudio;
    private PreferencesHelper settings;
    /**
     * Latest processed buffer, kept until onDone or destroy clears it.
     */
    private short[] processedSamples;

    /**
     * Starts a dedicated HandlerThread whose looper runs handleMessage, registers this controller
     * as the scene's state listener and the playback as its media listener, and prepares a WAV
     * writer at 8000 samples per second. Only destroy quits the looper.
     */
    public SceneController(PlaybackHandler scene, Context context, SoundManager soundManager,
                           AnalyticsTracker statistics, PreferencesHelper settings)
    {
        demoMode = false;
        destroyed = false;
        audioState = AudioState.IDLE;
        paused = false;
        this.context = context;
        this.settings = settings;
        HandlerThread handlerThread = new HandlerThread("SceneController handler thread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(), this);
        this.scene = scene;
        this.scene.setStateListener(this);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if(audioPlayback == null)
        {
            audioPlayback = new AudioPlayback(audioManager, scene);
            audioPlayback.setSoundLevelThreshold(25000);
        }
        this.scene.setMediaListener(audioPlayback);
        wavWriter = new WavFileWriter(context, 8000, soundManager);
        noiseMeasured = false;
        this.statistics = statistics;
    }

    public boolean isDestroyed()
    {
        return destroyed;
    }

    /**
     * A new recorder starts, a paused one resumes, and a running one is left alone. A cancelled
     * one is started again. catchNoise only matters when start() is called. Callers on the
     * scene's thread and on the handler thread take turns here.
     */
    private synchronized void startRecorder(boolean catchNoise)
    {
        Logger.verboseFormatted(TAG, "startRecorder: measuringNeeded=%b", new Object[] {
                Boolean.valueOf(catchNoise)
        });
        if(recorder == null)
        {
            recorder = new VadRecorder(this);
            recorder.execute(catchNoise);
        } else
        if(recorder.isPaused() && !recorder.isCancelled())
            recorder.resume();
        else
        if(!recorder.isPaused() && !recorder.isCancelled())
            Logger.verbose(TAG, "startRecorder: recorded already started");
        else
        {
            Logger.verbose(TAG, "startRecorder: restarting recorder");
            // This branch covers every cancelled recorder, paused or not; the same instance is
            // executed again rather than replaced.
            recorder.execute(catchNoise);
        }
    }

    /**
     * Acts only when the scene reaches IDLE. During playback it stops a running recorder;
     * otherwise it creates a recorder with noise measuring, or restarts a paused one. A recorder
     * that is already running, and every other state, are left alone.
     */
    @Override
    public void onStateChangedWithFlag(AnimationState state, boolean isPlaying)
    {
        Logger.verboseFormatted(TAG, "onSoundStateChanged: state=%s, isPlaying=%b", new Object[] {
                state, Boolean.valueOf(isPlaying)
        });
        if(state == AnimationState.IDLE)
            if(isPlaying)
            {
                if(recorder != null && !recorder.isPaused())
                {
                    // The stop is queued for the handler thread and also done here at once;
                    // audioState goes IDLE in between, so any START_RECORDER still pending is
                    // skipped.
                    handler.obtainMessage(SceneMessage.STOP_RECORDER.getValue()).sendToTarget();
                    setAudioState(AudioState.IDLE);
                    stopAnyAudio();
                }
            } else
            if(recorder == null)
            {
                setAudioState(AudioState.RECORDING);
                // This start and the queued one (arg1 1: measure the noise too) run one at a time,
                // so the later one finds the recorder the first one created.
                handler.obtainMessage(SceneMessage.START_RECORDER.getValue(), 1, 0).sendToTarget();
                startRecorder(true);
            } else
            if(recorder.isPaused())
            {
                // audioState is set before queuing so handleMessage does not skip the queued
                // start; the queued message carries arg1 0, so it never asks for noise measuring.
                setAudioState(AudioState.RECORDING);
                handler.obtainMessage(SceneMessage.START_RECORDER.getValue()).sendToTarget();
                startRecorder(true);
            }
    }

    private void setAudioState(AudioState audioState)
    {
        Logger.verboseFormatted(TAG, "goToAudioState: state=%s", new Object[] {
                audioState
        });
        this.audioState = audioState;
    }

    /**
     * IDLE with an existing recorder queues a recorder start 300 ms later; INTERACTIVITY or
     * REPLAYING stops all audio both through the handler and at once; any other state changes
     * nothing.
     */
    @Override
    public void onStateChanged(AnimationState state)
    {
        Logger.verboseFormatted(TAG, "onStateChanged: state=%s", new Object[] {
                state
        });
        if(state == AnimationState.IDLE)
        {
            if(recorder != null)
            {
                setAudioState(AudioState.RECORDING);
                Message recordingMessage = handler.obtainMessage(SceneMessage.START_RECORDER.getValue());
                // The delayed start is checked against audioState only when it is handled, so
                // going IDLE within those 300 ms cancels it.
                handler.sendMessageDelayed(recordingMessage, 300L);
            }
        } else
        if(state != AnimationState.INTERACTIVITY && state != AnimationState.REPLAYING)
        {
            if(state != AnimationState.TALKING && state == AnimationState.LISTENING)
                ;
        } else
        {
            handler.obtainMessage(SceneMessage.STOP_ANY_AUDIO_OPERATION.getValue()).sendToTarget();
            setAudioState(AudioState.IDLE);
            if(recorder != null)
                stopAnyAudio();
        }
    }

    /**
     * Runs on the controller's HandlerThread, one message at a time. Returns true for messages
     * handled or dropped while paused, and false only from the default branch, for codes the
     * switch does not list.
     */
    @Override
    public boolean handleMessage(Message msg)
    {
        SceneMessage message = SceneMessage.fromValue(msg.what);
        Logger.verboseFormatted(TAG, "handleMessage: %s, isPaused=%b", new Object[] {
                message, Boolean.valueOf(paused)
        });
        // Runs once, on the first message, so the voice manager is created on the handler thread;
        // voice is set from the manager's current voice only here.
        if(voiceManager == null)
        {
            voiceManager = new VoiceManager(context, settings);
            voice = voiceManager.getCurrentVoice();
        }
        boolean handled = true;
        // A dropped message is not re-queued; only DESTROY gets through while paused.
        if(paused && message != SceneMessage.DESTROY)
            return handled;
        switch(message)
        {
            case START_RECORDER:
                // A start queued before audioState went IDLE is skipped here, which is how a stop
                // cancels a pending or delayed start.
                if(audioState == AudioState.IDLE)
                {
                    Logger.verbose(TAG, "handleMessage: recrding interrupted");
                    break;
                }
                // arg1 1 requests noise measuring; 0 or any other value does not.
                startRecorder(msg.arg1 == 1);
                break;
            case STOP_ANY_AUDIO_OPERATION:
                stopAnyAudio();
                break;
            case START_PLAYER:
                // Processing and starting playback run on a new thread each time, so the handler
                // stays free to handle stop messages meanwhile.
                statistics.trackVoiceTalking();
                (new Thread(new PlaybackRunnable(this))).start();
                break;
            case PLAYBACK_FINISHED:
                // Reached after playback ends or a recording is rejected: audio stops and the
                // scene leaves both talking and listening.
                stopAnyAudio();
                scene.stopTalking();
                scene.stopListening();
                break;
            case STOP_RECORDER:
                stopAnyAudio();
                break;
            case START_LISTENING:
                statistics.trackVoiceListen();
                scene.startListening();
                break;
            case START_ANIMATION:
                scene.greet();
                break;
            case NOISE_MEASURING_FINISHED:
                // Passes the notice on only when noiseMeasured is set and a listener is
                // registered; destroy clears the listener.
                if(noiseMeasured && listener != null)
                    listener.onMeasuringFinished();
                break;
            case DESTROY:
                destroy();
                break;
            default:
                Logger.verbose(TAG, "handleMessage: message unhandled");
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * Joins the recorder's frames into one buffer, normalizes and scales it by the voice,
     * optionally trims it for demo mode, then runs it through SoundTouch and starts playback,
     * saving a WAV copy when encoding is on. recorder must be non-null here. An empty recording or
     * a null voice ends in PLAYBACK_FINISHED without playback.
     */
    final void startPlayer(boolean isInDemoMode)
    {
        Logger.verboseFormatted(TAG, "startPlayer: isInDemoMode=%b", new Object[] {
                Boolean.valueOf(isInDemoMode)
        });
        encodedAudio = null;
        List recordedSamples = recorder.getRecordedFrames();
        if(recordedSamples.size() == 0)
        {
            Logger.warn(TAG, "startPlayer: recordedSamples size ZERO!!!");
            handler.obtainMessage(SceneMessage.PLAYBACK_FINISHED.getValue()).sendToTarget();
        } else
        {
            int samplesCount = 0;
            // Every frame is expected to share the first frame's length; the buffer is that length
            // times the frame count, e.g. 10 frames of 160 samples give 1600 slots.
            short recordedSamplesArray[] = new short[((short[])recordedSamples.get(0)).length * recordedSamples.size()];
            for(Iterator<?> frames = recordedSamples.iterator(); frames.hasNext();)
            {
                short frame[] = (short[])frames.next();
                System.arraycopy(frame, 0, recordedSamplesArray, samplesCount, frame.length);
                samplesCount += frame.length;
            }

            Voice selectedVoice = voice;
            short maxSampleValue = VadRecorder.maxAbsSample(recordedSamplesArray);
            // Forcing the peak to 1 keeps the division below defined; a silent buffer then gets
            // factor 25000, and its zero samples stay zero.
            if(maxSampleValue == 0)
                maxSampleValue = 1;
            Logger.verboseFormatted(TAG, "startPlayer: peakValue=%d", new Object[] {
                    Short.valueOf(maxSampleValue)
            });
            // Peaks of 25000 or more keep factor 1.0 and are not scaled down.
            double ampFactor = 1.0D;

            // Quiet recordings are amplified so that their peak reaches 25000
            if(maxSampleValue < 25000)
                ampFactor = 25000.0D / maxSampleValue;

            // The voice's level magnifier multiplies the normalization. Example: peak 5000 gives
            // factor 5.0, and with a magnifier of 1.2 a sample of 6000 becomes 36000, which is
            // clamped to 32767. Without a voice the samples are not played, so no magnifier applies.
            for(int i = 0; i < recordedSamplesArray.length; i++)
            {
                int sample = recordedSamplesArray[i];
                int newValue = (int)Math.round((double)sample * ampFactor * (selectedVoice != null ? selectedVoice.getLevelMagnifier() : 1.0D));
                // Values are clamped into the 16-bit range so the cast to short never wraps
                // around.
                if(newValue <= MAX_POSSIBLE_SAMPLE_VALUE && newValue >= Short.MIN_VALUE)
                    recordedSamplesArray[i] = (short)newValue;
                else
                if(newValue > MAX_POSSIBLE_SAMPLE_VALUE)
                    recordedSamplesArray[i] = MAX_POSSIBLE_SAMPLE_VALUE;
                else
                if(newValue < Short.MIN_VALUE)
                    recordedSamplesArray[i] = Short.MIN_VALUE;
            }

            Logger.verboseFormatted(TAG, "startPlayer: original sample size=%d", new Object[] {
                    Integer.valueOf(recordedSamplesArray.length)
            });
            // Demo mode only changes recordings of three seconds or more; shorter ones pass
            // through unchanged.
            if(isInDemoMode)
            {
                recordedSamplesArray = adjustVolumeLevels(recordedSamplesArray);
                Logger.verboseFormatted(TAG, "startPlayer: after adding attenuation size=%d", new Object[] {
                        Integer.valueOf(recordedSamplesArray.length)
                });
            }
            if(selectedVoice != null)
            {
                // Processing runs at the same 8000 samples per second as the WAV writer and the
                // demo cut, using the voice's pitch, rate and tempo; the output length can differ
                // from the input, which is why both sizes are logged.
                SoundTouchProcessor soundProcessor = new SoundTouchProcessor(8000, selectedVoice.getPitch(), selectedVoice.getRate(), selectedVoice.getTempo());
                processedSamples = soundProcessor.process(recordedSamplesArray);
                Logger.verboseFormatted(TAG, "startPlayer: precessed sample size=%d", new Object[] {
                        Integer.valueOf(processedSamples.length)
                });
                if(encodingEnabled)
                    encodedAudio = wavWriter.writeToFileAsync(processedSamples);
                // Passes this controller as the callback; onDone queues PLAYBACK_FINISHED and
                // drops processedSamples.
                audioPlayback.playSamples(processedSamples, this, processedSamples);
            } else
            {
                Logger.warn(TAG, "startPlayer: current voice null!!!");
                handler.obtainMessage(SceneMessage.PLAYBACK_FINISHED.getValue()).sendToTarget();
            }
        }
    }

    // Keeps only the first three seconds and fades the third one out linearly
    private short[] adjustVolumeLevels(short[] samples)
    {
        // Counts whole seconds of 8000 samples: 23999 samples count as 2 seconds and come back
        // unchanged, while 24000 or more are cut to exactly 24000.
        if(samples.length / 8000 >= 3)
        {
            short demoSamples[] = new short[24000 /*3*8000*/];
            System.arraycopy(samples, 0, demoSamples, 0, 24000);
            int demoPeakValue = VadRecorder.maxAbsSample(demoSamples);
            Logger.verboseFormatted(TAG, "adjustVolumeLevels: peakValue=%d", new Object[] {
                    Short.valueOf((short)demoPeakValue)
            });
            int secondsToPlay = samples.length / 8000;
            Logger.verboseFormatted(TAG, "adjustVolumeLevels: secondsToPlay=%d", new Object[] {
                    Integer.valueOf(secondsToPlay)
            });
            int attenuationPeriod = 8000;
            Logger.verboseFormatted(TAG, "adjustVolumeLevels: attenuationPeriod=%d", new Object[] {
                    Integer.valueOf(attenuationPeriod)
            });
            int k = 0;
            // Only indices 16000 to 23999 fade: the factor starts at 8000/8000 and falls by 1/8000
            // per sample, so at index 20000 it is about 4000/8000 and the sample is roughly
            // halved. The integer division makes each factor a close approximation of k/8000.
            for(int i = 16000; i < demoSamples.length; i++)
            {
                k = attenuationPeriod;
                attenuationPeriod--;
                int b = (short)((k * demoPeakValue) / 8000);
                float attenuationFactor = (float)b / (float)demoPeakValue;
                float c = attenuationFactor * demoSamples[i];
                demoSamples[i] = (short)Math.round(c);
            }

            samples = demoSamples;
        }
        return samples;
    }

    /**
     * Pauses the recorder rather than releasing it, so startRecorder can resume it later, and
     * stops any playback. Called directly from scene callbacks and pause as well as on the handler
     * thread.
     */
    public void stopAnyAudio()
    {
        Logger.verbose(TAG, "stopAnyAudio:");
        if(recorder != null)
            recorder.pause();
        if(audioPlayback != null)
            audioPlayback.stopPlayback();
    }

    @Override
    public void onSpeechStarted()
    {
        Logger.verbose(TAG, "onSpeechStarted:");
        // The scene's listening animation and its analytics event run on the handler thread
        // through START_LISTENING.
        handler.obtainMessage(SceneMessage.START_LISTENING.getValue()).sendToTarget();
    }

    @Override
    public void onSpeechEnded(boolean isLongEnough)
    {
        Logger.verboseFormatted(TAG, "onSpeechFinished: isLongEnough=%b", new Object[] {
                Boolean.valueOf(isLongEnough)
        });
        // Messages are handled in order, so the recorder is paused before START_PLAYER reads its
        // frames; a short utterance goes straight to PLAYBACK_FINISHED and resets the scene
        // without playback.
        handler.obtainMessage(SceneMessage.STOP_RECORDER.getValue()).sendToTarget();
        if(isLongEnough)
            handler.obtainMessage(SceneMessage.START_PLAYER.getValue()).sendToTarget();
        else
            handler.obtainMessage(SceneMessage.PLAYBACK_FINISHED.getValue()).sendToTarget();
    }

    @Override
    public void onNoiseMeasured()
    {
        Logger.verbose(TAG, "onNoiseMeasuringFinished:");
        // The flag is set before queuing so NOISE_MEASURING_FINISHED finds it true; the greeting
        // animation is queued right after.
        noiseMeasured = true;
        handler.obtainMessage(SceneMessage.NOISE_MEASURING_FINISHED.getValue()).sendToTarget();
        handler.obtainMessage(SceneMessage.START_ANIMATION.getValue()).sendToTarget();
    }

    /**
     * Drops the failed recorder so the next start creates a new one, then tells the listener
     * directly on the calling thread instead of through the handler.
     */
    @Override
    public void onError()
    {
        Logger.verbose(TAG, "onInitializationError:");
        if(recorder != null)
        {
            recorder.requestStop();
            recorder = null;
        }
        if(listener != null)
            listener.onError();
    }

    /**
     * Affects only playbacks that start afterwards.
     */
    public void enableEncoding()
    {
        encodingEnabled = true;
    }

    public void disableEncoding()
    {
        encodingEnabled = false;
    }

    /**
     * Runs on the handler thread through DESTROY, which still passes while paused. Releases the
     * recorder and the player, clears the listener and the scene, and stops the WAV writer's
     * thread.
     */
    private void destroy()
    {
        destroyed = true;
        if(recorder != null)
        {
            recorder.stopAndRelease();
            recorder = null;
        }
        if(audioPlayback != null)
            audioPlayback.release();
        listener = null;
        processedSamples = null;
        // Quitting the looper ends the HandlerThread, and messages still queued are discarded.
        handler.getLooper().quit();
        wavWriter.stopThread();
        audioManager = null;
        scene = null;
    }

    /**
     * DESTROY is queued behind messages already pending, so those are handled first, or dropped if
     * the controller is paused.
     */
    public void requestDestroy()
    {
        handler.obtainMessage(SceneMessage.DESTROY.getValue()).sendToTarget();
    }

    /**
     * The buffer is cleared at once, while the scene reset waits for PLAYBACK_FINISHED on the
     * handler thread.
     */
    @Override
    public void onDone()
    {
        Logger.verbose(TAG, "onPlaybackFinished:");
        handler.obtainMessage(SceneMessage.PLAYBACK_FINISHED.getValue()).sendToTarget();
        processedSamples = null;
    }

    public String getEncodedAudio()
    {
        return encodedAudio;
    }

    public WavFileWriter getWavWriter()
    {
        return wavWriter;
    }

    /**
     * Registers the listener and queues the first recording with noise measuring.
     */
    public void start(SceneListener listener)
    {
        Logger.verbose(TAG, "start: first start");
        this.listener = listener;
        sendStartRecorder(true);
    }

    /**
     * audioState becomes RECORDING before the message is sent, so handleMessage does not skip the
     * start; paused is cleared as well.
     */
    private void sendStartRecorder(boolean measureNoiseLevel)
    {
        setAudioState(AudioState.RECORDING);
        Message started = handler.obtainMessage(SceneMessage.START_RECORDER.getValue());
        started.arg1 = measureNoiseLevel ? 1 : 0;
        started.sendToTarget();
        paused = false;
    }

    /**
     * Does nothing when already paused. Audio is stopped right here rather than through the
     * handler, because the handler drops every message once paused is set.
     */
    public void pause()
    {
        Logger.verbose(TAG, "pause");
        if(paused)
        {
            Logger.verbose(TAG, "pause: already paused");
        } else
        {
            paused = true;
            stopAnyAudio();
            if(scene != null)
                scene.setFrozen(false);
        }
    }

    /**
     * Only unfreezes the scene and clears paused; no recording start is queued here.
     */
    public void resume()
    {
        Logger.verbose(TAG, "resume");
        if(!paused)
        {
            Logger.warn(TAG, "resume: NOT paused");
        } else
        {
            if(scene != null)
                scene.unfreeze();
            paused = false;
        }
    }

    /**
     * Leaves the controller paused and asks the recorder to stop, keeping the recorder object.
     */
    public void onActivityStop()
    {
        Logger.verbose(TAG, "onActivityStop");
        if(!paused)
            pause();
        if(recorder != null)
            recorder.requestStop();
    }

    /**
     * After onActivityStop the controller is paused, so this only resumes; a recording start
     * without noise measuring is queued only when it was not paused.
     */
    public void onStartActivity()
    {
        Logger.verbose(TAG, "onStartActivity");
        if(paused)
        {
            Logger.verbose(TAG, "onStartActivity: we are paused so just resuming");
            resume();
        } else
        {
            sendStartRecorder(false);
        }
    }

    /**
     * Returns null until the handler thread has handled its first message.
     */
    public VoiceManager getVoiceManager()
    {
        return voiceManager;
    }

    /**
     * Rejects null. The new voice applies to the next playback, but the first message handled by
     * handleMessage overwrites a voice set before it.
     */
    public void setVoice(Voice voice)
    {
        if(voice == null)
        {
            throw new IllegalArgumentException("voice can't be null");
        } else
        {
            this.voice = voice;
            return;
        }
    }
}
