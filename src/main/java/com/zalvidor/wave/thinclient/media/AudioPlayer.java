/*
 * Plays short samples supplied by a subclass through an Android AudioTrack, on whatever thread
 * runs it. run first probes for the smallest buffer size that works, builds the track with speaker
 * effects, then repeatedly asks onAudioPlayerGetBuffer for samples and writes them until the
 * subclass returns zero, an error occurs or the thread is interrupted. The subclass learns the
 * buffer capacity through onAudioPlayerStarted and receives onAudioPlayerStopped at the end with
 * the exception that ended playback, or null. isAudioStreaming lets other threads see whether the
 * write loop is active.
 */
package com.zalvidor.wave.thinclient.media;

import android.media.AudioTrack;

import com.zalvidor.wave.thinclient.data.WSDKPreferences;
import com.zalvidor.wave.thinclient.logging.WtcLog;

import java.io.IOException;

public abstract class AudioPlayer implements Runnable {

	private final static String TAG = WtcLog.TAG(AudioPlayer.class);
	private final static boolean DBG = true;
	private final static boolean VDBG = false;

	private final int mAudioStreamType;
	private final int mAudioSampleRate;
	private final int mAudioChannelConfig;
	private final int mAudioEncodingFormat;
	private final WaveAudioEffects mWaveAudioEffects;
	/**
	 * Volatile because the playback thread sets it and other threads read it through
	 * isAudioStreaming.
	 */
	volatile boolean audioIsStreaming;

	public AudioPlayer(int audioStreamType, int audioSampleRate, int audioChannelConfig, int audioEncodingFormat, WSDKPreferences aWSDKPreferences) {
		mAudioStreamType = audioStreamType;
		mAudioSampleRate = audioSampleRate;
		mAudioChannelConfig = audioChannelConfig;
		mAudioEncodingFormat = audioEncodingFormat;
		// The effects are attached to a track session only once run has created the track.
		mWaveAudioEffects = new WaveAudioEffects(aWSDKPreferences);
	}

	/**
	 * Tries buffer sizes of minBufferSize times 1 up to maxMultiplier - 1, creating and releasing
	 * a throwaway track each time, and returns the first size whose track reaches
	 * STATE_INITIALIZED.
	 */
	static public int findMinBufferSizeInBytes(int audioStreamType, int audioSampleRate, int audioChannelConfig, int audioEncodingFormat, int maxMultiplier)
			throws IllegalArgumentException {
		WtcLog.debug(TAG, "audioStreamType=" + audioStreamType);
		WtcLog.debug(TAG, "audioSampleRate=" + audioSampleRate);
		WtcLog.debug(TAG, "audioChannelConfig=" + audioChannelConfig);
		WtcLog.debug(TAG, "audioEncodingFormat=" + audioEncodingFormat);

		int minBufferSize = AudioTrack.getMinBufferSize(
				audioSampleRate,
				audioChannelConfig,
				audioEncodingFormat);

		// getMinBufferSize reports an unsupported combination of parameters through these negative
		// codes rather than an exception.
		if ((minBufferSize == AudioTrack.ERROR_BAD_VALUE) || (minBufferSize == AudioTrack.ERROR)) {
			throw new IllegalArgumentException("getMinBufferSize(...)");
		}

		WtcLog.info(TAG, "minBufferSize=" + minBufferSize);

		// Example: with minBufferSize 4096 and maxMultiplier 10, the sizes 4096, 8192 and so on up
		// to 36864 are tried; an IllegalArgumentException from construction is logged and the next
		// size is tried.
		for (int multiplier = 1; multiplier < maxMultiplier; multiplier++) {
			int bufferSize = minBufferSize * multiplier;
			WtcLog.info(TAG, "Trying bufferSize=" + bufferSize + " (" + minBufferSize + " * " + multiplier + ")");
			AudioTrack audioTrack = null;
			try {
				audioTrack = new AudioTrack(
						audioStreamType,
						audioSampleRate,
						audioChannelConfig,
						audioEncodingFormat,
						bufferSize,
						AudioTrack.MODE_STREAM);

				if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
					WtcLog.info(TAG, "Found bufferSize=" + bufferSize + " (" + minBufferSize + " * " + multiplier + ")");
					return bufferSize;
				}
			} catch (IllegalArgumentException e) {
				WtcLog.warn(TAG, "findMinBufferSize - IllegalArgumentException", e);
			} finally {
				// Released even on success, because only the size is returned and run builds its
				// own track.
				if (audioTrack != null) {
					audioTrack.release();
				}
			}
		}

		throw new IllegalArgumentException("Failed to initialize AudioTrack with bufferSize <= " +
				maxMultiplier + " * minBufferSize=" + minBufferSize);
	}

	@Override
	public void run() {
		AudioTrack mAudioTrack = null;
		Exception exception = null;
		try {
			WtcLog.info(TAG, "+run()");

			int bufferSize = findMinBufferSizeInBytes(
					mAudioStreamType,
					mAudioSampleRate,
					mAudioChannelConfig,
					mAudioEncodingFormat,
					10);

			WtcLog.info(TAG, "+audioTrack = new AudioTrack(..., " + bufferSize + ", ...)");

			// Any failure here is caught below and reported to onAudioPlayerStopped.
			mAudioTrack = new AudioTrack(
					mAudioStreamType,
					mAudioSampleRate,
					mAudioChannelConfig,
					mAudioEncodingFormat,
					bufferSize,
					AudioTrack.MODE_STREAM);

			mWaveAudioEffects.enableSpeakerEffects(mAudioTrack.getAudioSessionId());

			WtcLog.info(TAG, "-audioTrack = new AudioTrack(..., " + bufferSize + ", ...)");

			// Each short takes two bytes, so 4096 bytes give a buffer of 2048 shorts.
			short[] audioBuffer = new short[bufferSize / 2];

			onAudioPlayerStarted(audioBuffer.length);
			// Applies to the thread executing run, which also does the blocking reads and the
			// writes.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
			mAudioTrack.play();

			while (true) {
				audioIsStreaming = true;
				String errorMessage = null;

				// The subclass returns how many shorts it filled; write then returns the count
				// actually written or a negative error code, and a negative count from the
				// subclass goes through the same checks.
				int length = onAudioPlayerGetBuffer(audioBuffer); // Block here
				if (length > 0) {
					length = mAudioTrack.write(audioBuffer, 0, length);
				}

				if (length <= 0) {
					switch (length) {
						case AudioTrack.ERROR_INVALID_OPERATION:
							errorMessage = "AudioTrack.ERROR_INVALID_OPERATION(" + length + ")";
							break;

						case AudioTrack.ERROR_BAD_VALUE:
							errorMessage = "AudioTrack.ERROR_BAD_VALUE(" + length + ")";
							break;

						case AudioTrack.ERROR:
							errorMessage = "AudioTrack.ERROR(" + length + ")";
							break;

						// Zero, from either the subclass or write, ends the loop without an
						// exception.
						case 0:
							WtcLog.warn(TAG, "run: length == 0; // ending playback");
							break;

						default:
							errorMessage = "AudioTrack.ERROR UNKNOWN(" + length + ")";
							break;
					}

					if (errorMessage != null) {
						WtcLog.error(TAG, errorMessage);
						// Caught below and passed to onAudioPlayerStopped.
						throw new IOException(errorMessage);
					}

					break;
				}
			}

		} catch (InterruptedException e) {
			// An interrupt while waiting for samples ends playback with a null exception, like a
			// normal stop.
			WtcLog.warn(TAG, "run: InterruptedException; ignoring");

		} catch (Exception e) {
			WtcLog.error(TAG, "run: EXCEPTION", e);
			exception = e;

		} finally {
			// Runs on every exit path, including when no track was built, so the subclass receives
			// onAudioPlayerStopped in each case.
			audioIsStreaming = false;
			if (mAudioTrack != null) {
				try {
					mAudioTrack.flush();
					// stop is called only on a track that reached the initialized state.
					if (mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
						mAudioTrack.stop();
					}
					mAudioTrack.release();
					mWaveAudioEffects.releaseSpeakerEffects();

				} catch (Exception e) {
					WtcLog.error(TAG, "run: EXCEPTION track.flush()/stop()/release()", e);
				}
			}
			onAudioPlayerStopped(exception);
			WtcLog.info(TAG, "-run()");
		}
	}

	public boolean isAudioStreaming() {
		return audioIsStreaming;
	}

	abstract protected int onAudioPlayerGetBuffer(short[] audioBuffer) throws InterruptedException;

	abstract protected void onAudioPlayerStarted(int audioBufferCapacity);

	abstract protected void onAudioPlayerStopped(Exception exception);
}
