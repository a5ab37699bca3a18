/*
 * Plays 16-bit mono PCM at 8000 Hz through a streaming AudioTrack and reports how loud the part
 * now playing is, as a value inside a range the caller gives. playSamples first finds the peak
 * amplitude of each 320-sample frame, then starts the track and writes every sample to it. The
 * track's periodic notifications, delivered on a private handler thread, advance a frame counter,
 * and combine uses that counter to pick the current frame's peak and scale it. Reaching the end
 * marker, or calling stopPlayback, reports completion to the callback, while release quits the
 * handler thread and frees the track under the same lock that playSamples checks.
 */
package com.bridetro.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;

import com.bridetro.talkingsmeshariki.IntCombiner;
import com.bridetro.talkingsmeshariki.animation.PlaybackHandler;
import com.bridetro.talkingsmeshariki.utils.Logger;

public class AudioPlayback implements AudioTrack.OnPlaybackPositionUpdateListener, IntCombiner {
	private static final String TAG = AudioPlayback.class.getSimpleName();
	private PlaybackHandler listener;
	private short[] soundLevels;

	// samples per sound level frame and per position notification
	private static final int frameSize;

	private SimpleCallback callback;
	private AudioTrack track;
	private AudioTrack playingTrack;
	private int notificationCount;
	private int currentFrame;
	private Handler handler;
	private AudioManager audioManager;
	private short[] frameSoundLevels;
	private volatile boolean isDestroyed = false;
	/**
	 * Peaks above this value map straight to the top of the caller's range, and lower peaks are
	 * scaled against it.
	 */
	private int soundLevelThreshold = 25000;
	
	static {
		frameSize = 320;
	}

	public void setSoundLevelThreshold(int soundLevelThreshold) {
		this.soundLevelThreshold = soundLevelThreshold;
	}

	public AudioPlayback(AudioManager aManager, PlaybackHandler listener) {
		this.listener = listener;
		// Position callbacks run on this thread's looper, so notificationCount is written here and
		// read by combine on whatever thread calls it.
		HandlerThread handlerThread = new HandlerThread("audio playback update handler thread");
		handlerThread.start();
		this.handler = new Handler(handlerThread.getLooper());
		this.audioManager = aManager;
	}

	public boolean playSamples(short[] samples, SimpleCallback callback, short[] playSoundLevels) {
		boolean result = true;

		this.callback = callback;

		int bufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT);

		// A zero or negative result from getMinBufferSize is an error code rather than a size.
		if (bufferSize <= 0) {
			Logger.warnFormattedAlt(TAG, "Error getting min buffer size=%d", bufferSize);
			result = false;
		} else {
			Logger.info(TAG, "onSpeechFinished: AudioTrack buffer size=%d", bufferSize);

			AudioTrack aTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
					AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, 2 * bufferSize, AudioTrack.MODE_STREAM);

			float volume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) /
					audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

			aTrack.setStereoVolume(volume, volume);
			aTrack.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
			int audioTrackState = aTrack.getState();

			if (audioTrackState != AudioTrack.STATE_INITIALIZED) {
				Logger.warnFormattedAlt(TAG, "Error initializing AudioTrack=%d", audioTrackState);
				aTrack.release();
				result = false;
			} else {
				Logger.verbose(TAG, "onSpeechFinished: filling audio track buffer");

				// Notifications every frameSize samples step the frame counter, and the marker at
				// samples.length fires onMarkerReached once the last sample has played.
				aTrack.setPlaybackPositionUpdateListener(this, handler);
				aTrack.setPositionNotificationPeriod(frameSize);
				aTrack.setNotificationMarkerPosition(samples.length);

				// Levels come from playSoundLevels when it is given, so they can follow a separate
				// signal, and from the played samples otherwise.
				calculateSoundLevels(playSoundLevels == null ? samples : playSoundLevels);
				// The counter is reset before play so that frame indexes start at zero for this
				// track.
				notificationCount = 0;

				// This lock is shared with release, so a track is never started, or stored in the
				// field, after release has run.
				synchronized (this) {
					if (isDestroyed) {
						Logger.info(TAG, "playRecordedSamples: mIsDestroyed=%b. Leaving ...", isDestroyed);
						aTrack.release();

						return false;
					}

					aTrack.play();
					listener.startTalking();
					// The previous playback's track is done with once this one replaces it.
					if (track != null) {
						track.release();
					}
					track = aTrack;
				}

				try {
					// In stream mode write blocks until every sample is queued, and because play()
					// ran first, audio starts sounding while the data is still being written.
					int numberOfWrittenFrames = aTrack.write(samples, 0, samples.length);

					if (numberOfWrittenFrames < 0) {
						Logger.warnFormattedAlt(TAG, "error writing data to audiotrack=%d", numberOfWrittenFrames);
						stopPlayback();
						result = false;
					}
				} catch (Exception e) {
					Logger.warnThrowable(TAG, "playRecordedSamples", e);
					result = false;
				}
			}
		}

		return result;
	}

	private void calculateSoundLevels(short[] samples) {
		Logger.verbose(TAG, "calculateSoundLevels");

		// Samples that do not fill a whole frame get no level; for example 1000 samples give 3
		// levels, and the last 40 samples are ignored.
		int count = samples.length / frameSize;
		soundLevels = new short[count];
		Logger.info(TAG, "calculateSoundLevels: count=%d", soundLevels.length);

		for (int i = 0; i < count; i++) {
			short maxAmplitude = getMaxAmplitude(samples, i * frameSize, frameSize);

			if (maxAmplitude < 0) {
				soundLevels[i] = 0;
			}

			soundLevels[i] = maxAmplitude;
		}
	}

	/**
	 * Returns the largest absolute sample value in data from offset up to, but not including,
	 * offset + count.
	 */
	public short getMaxAmplitude(short[] data, int offset, int count) {
		int result = 0;
		int end = offset + count;

		for (int i = offset; i < end; i++) {
			int x = Math.abs(data[i]);
			result = Math.max(result, x);
		}

		// Math.abs of -32768 is 32768, which does not fit in a short, so the peak is capped at
		// 32767.
		result = Math.min(result, Short.MAX_VALUE);

		return (short) result;
	}

	public void stopPlayback() {
		// Only a track that is not already stopped is flushed and stopped, so the callback fires
		// once through this path.
		if (track != null && track.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
			track.flush();
			track.stop();

			if (callback != null) {
				callback.onDone();
			}
		}
	}

	public void release() {
		isDestroyed = true;

		synchronized (this) {
			// Quitting the looper ends the handler thread, so no further position callbacks
			// arrive.
			handler.getLooper().quit();

			if (track != null) {
				try {
					track.stop();
					track.release();
				} catch (IllegalStateException e) {
					Logger.warnThrowable(TAG, "deInit: ", e);
				}

				track = null;
			}

			callback = null;
			listener = null;
		}
	}

	@Override
	public void onMarkerReached(AudioTrack track) {
		Logger.verbose(TAG, "onMarkerReached: end of record reached");
		track.stop();
		track.flush();

		if (callback != null) {
			callback.onDone();
		}
	}

	//playback updates
	@Override
	public void onPeriodicNotification(AudioTrack track) {
		// Each notification means frameSize more samples have played, so the counter equals the
		// index of the frame now playing.
		notificationCount++;
		int currentPosition = notificationCount * frameSize;
		Logger.info(TAG, "onPeriodicNotification: currentPosition=%d", currentPosition);
	}

	/**
	 * Returns min when there is no track, the track is not playing, there are no levels, or
	 * playback is past the last frame. Otherwise the step is threshold / (max - min) and the
	 * result is min + level / step. With a threshold of 25000, min 0 and max 10, the step is 2500,
	 * so a level of 12000 gives 4 and a level of 30000 gives 10.
	 */
	@Override
	public int combine(int min, int max) {
		int result = min;

		// The field is copied once so every check below uses the same track, even if playSamples
		// replaces it in the meantime.
		playingTrack = track;

		if (playingTrack == null) {
			Logger.warnFormattedAlt(TAG, "getSoundLevel: audioTrack NULL");
			return result;
		}

		if (playingTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
			Logger.warnFormattedAlt(TAG, "getSoundLevel: audioTrack NOT playing");
			return result;
		}

		currentFrame = notificationCount;
		frameSoundLevels = soundLevels;
		Logger.info(TAG, "getSoundLevel: currentPosition=%d", currentFrame * frameSize);

		if (frameSoundLevels == null) {
			Logger.warnFormattedAlt(TAG, "getSoundLevel: animationFramesSoundLevels null");
			return result;
		}

		if (currentFrame >= frameSoundLevels.length) {
			Logger.verbose(TAG, "getSoundLevel: end of animationFramesSoundLevels reached. Returning min");
			return result;
		}

		short currentLevel = frameSoundLevels[currentFrame];
		Logger.info(TAG, "getSoundLevel: currentLevel=%d", currentLevel);

		if (currentLevel > soundLevelThreshold) {
			result = max;
		} else {
			int plus = currentLevel / (soundLevelThreshold / (max - min));
			result += plus;
			Logger.info(TAG, "getSoundLevel: result=%d", result);
		}

		return result;
	}
}
