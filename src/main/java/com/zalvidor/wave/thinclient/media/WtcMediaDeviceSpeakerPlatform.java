/*
 * Plays decoded audio as 8 kHz mono 16-bit PCM through an AudioPlayer running on its own thread.
 * The base class calls open from write when isOpen is false. open checks the buffer size, notifies
 * the state listener via super.open, and starts a player whose buffer callback pulls decoded
 * samples from the base queue with dequeueDecoded. close and setStreamType interrupt the player
 * thread and drop its reference under mSyncState. The player's stop callback closes the speaker
 * only while its thread is still the current one.
 */
package com.zalvidor.wave.thinclient.media;

import android.media.AudioFormat;
import android.media.AudioManager;

import com.zalvidor.wave.thinclient.data.WSDKPreferences;
import com.zalvidor.wave.thinclient.logging.WtcLog;

public class WtcMediaDeviceSpeakerPlatform extends WtcMediaDeviceSpeaker {

    private static final String TAG = WtcLog.TAG(WtcMediaDeviceSpeakerPlatform.class);

    private static final int AUDIO_PLAYER_SAMPLE_RATE = 8000;
    private static final int AUDIO_PLAYER_CHANNEL_CONFIG = AudioFormat.CHANNEL_OUT_MONO;
    private static final int AUDIO_PLAYER_ENCODING_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * Guards mThreadAudioPlayer; open, close, isOpen, setStreamType and the player's stop callback
     * all take it.
     */
    private final Object mSyncState = new Object();
    AudioPlayer mAudioPlayer;
    private Thread mThreadAudioPlayer;
    private int mStreamType;
    private WSDKPreferences mPreferences;

    public WtcMediaDeviceSpeakerPlatform(WtcMediaCodec mediaDecoder, WSDKPreferences preferences) {
        this.setMediaDecoder(mediaDecoder);
        mPreferences = preferences;
        // STREAM_MUSIC stays in use until setStreamType changes it.
        mStreamType = AudioManager.STREAM_MUSIC;
    }

    public int getStreamType() {
        return this.mStreamType;
    }

    public void setStreamType(int streamType) {
        // A new stream type only takes effect on the next open: the running player thread is
        // interrupted and forgotten, so isOpen turns false and the next write that is not ignored
        // reopens with the new type.
        if (streamType != this.mStreamType) {
            this.mStreamType = streamType;
            synchronized (this.mSyncState) {
                if (this.mThreadAudioPlayer != null) {
                    this.mThreadAudioPlayer.interrupt();
                    this.mThreadAudioPlayer = null;
                }
            }
        }
    }

    @Override
    public void setVolume(int volume) {
        // ignore on Android
    }

    @Override
    public int getVolume() {
        // ignore on Android
        return -1;
    }

    @Override
    public boolean isOpen() {

        synchronized (this.mSyncState) {
            return (this.mThreadAudioPlayer != null && this.mThreadAudioPlayer.isAlive());
        }
    }

    @Override
    protected void open() throws WtcMediaExceptionPlatform {
        try {
            WtcLog.debug(TAG, "+open()");

            synchronized (this.mSyncState) {
                try {
                    // The result is discarded; the call raises IllegalArgumentException for an
                    // unsupported stream type or format, which is logged and rethrown before any
                    // player is created.
                    AudioPlayer.findMinBufferSizeInBytes(getStreamType(),
                                    AUDIO_PLAYER_SAMPLE_RATE,
                                    AUDIO_PLAYER_CHANNEL_CONFIG,
                                    AUDIO_PLAYER_ENCODING_FORMAT,
                                    10);
                }
                catch (IllegalArgumentException e) {
                    WtcLog.error(TAG, "Error calculating speaker buffer size", e);
                    throw e;
                }

                // super.open calls the state listener's onSpeakerOpening before the player exists.
                super.open();

                this.mAudioPlayer = new AudioPlayer(mStreamType, AUDIO_PLAYER_SAMPLE_RATE,
                                AUDIO_PLAYER_CHANNEL_CONFIG, AUDIO_PLAYER_ENCODING_FORMAT, mPreferences) {
                    @Override
                    protected void onAudioPlayerStarted(int bufferLengthBytes) {
                    }

                    @Override
                    protected void onAudioPlayerStopped(Exception error) {

                        // When the current player stops, the whole speaker closes. The error flag is true
                        // only when it stopped with an exception.
                        synchronized (WtcMediaDeviceSpeakerPlatform.this.mSyncState) {
                            // close and setStreamType null this field, so a player that was
                            // replaced or already closed returns here and cannot close the speaker
                            // that a newer player is using.
                            if (WtcMediaDeviceSpeakerPlatform.this.mThreadAudioPlayer != Thread.currentThread()) {
                                return;
                            }
                            // close takes mSyncState again; Java monitors are reentrant, so this
                            // thread already holds it and does not block.
                            WtcMediaDeviceSpeakerPlatform.this.close(error != null);
                        }
                    }

                    @Override
                    protected int onAudioPlayerGetBuffer(short[] bufferSamples) throws InterruptedException {
                        int samplesDecoded = WtcMediaDeviceSpeakerPlatform.this.dequeueDecoded(bufferSamples);

                        // -1 means the encoded queue stayed empty for the auto-close timeout; it
                        // becomes 0 so the player keeps running instead of closing.
                        if (samplesDecoded == -1) {
                            WtcLog.warn(TAG, "dequeueDecoded timeout (>"
                                    + WtcMediaDeviceSpeakerPlatform.this.getAutoCloseTimeout() + "ms)");
                            samplesDecoded = 0; // don't logout yet, just play
                                                // nothing
                        }
                        return samplesDecoded;
                    }
                };

                this.mThreadAudioPlayer = new Thread(this.mAudioPlayer, "AudioPlayer");
                this.mThreadAudioPlayer.start();
            }
        } finally {
            WtcLog.debug(TAG, "-open()");
        }
    }

    @Override
    public void close(boolean error) {
        try {
            WtcLog.debug(TAG, "+close(error=" + error + ")");

            synchronized (this.mSyncState) {
                if (this.mThreadAudioPlayer != null) {
                    this.mThreadAudioPlayer.interrupt();
                    this.mThreadAudioPlayer = null;
                }
                super.close(error);
            }
        } finally {
            WtcLog.debug(TAG, "-close(error=" + error + ")");
        }
    }

    public boolean isAudioStreaming() {
        // Returns false only before the first open; close does not clear mAudioPlayer, so
        // afterwards this asks the most recently created player.
        return this.mAudioPlayer != null ? this.mAudioPlayer.isAudioStreaming() : false;
    }
}
