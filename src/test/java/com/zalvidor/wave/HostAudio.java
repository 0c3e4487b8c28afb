package com.zalvidor.wave;

import android.media.AudioTrack;

import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The host's audio hardware for the screen tests: a microphone that yields a tone at real-time pace (Robolectric's
 * AudioRecord would return at once), and a speaker (a shadow of AudioTrack, named in @Config) that counts the 16-bit
 * samples the app writes, which Robolectric's own shadow does not take.
 */
public final class HostAudio {

	/** Samples written to AudioTrack so far. */
	public static final AtomicInteger samplesPlayed = new AtomicInteger();

	private HostAudio() {
	}

	/** Feeds every AudioRecord a 440 Hz tone at 8000 samples a second of real time. */
	public static void pacedMicrophone() {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			private int t;

			@Override
			public int readInShortArray(short[] buffer, int offset, int length, boolean blocking) {
				try {
					Thread.sleep(length / 8);
				} catch (InterruptedException e) {
					return 0;
				}
				for (int i = 0; i < length; i++, t++)
					buffer[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * t / 8000));
				return length;
			}
		});
	}

	/** The speaker: AudioTrack takes the 16-bit samples written to it. */
	@Implements(AudioTrack.class)
	public static class Speaker extends ShadowAudioTrack {
		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			samplesPlayed.addAndGet(size);
			return size;
		}
	}
}
