/*
 * Captures microphone audio as 8 kHz mono 16-bit PCM on its own thread, encodes each captured
 * buffer with the media encoder and passes the encoded bytes to the base microphone's buffer
 * callback. The constructor picks the audio source and checks the buffer size up front. open
 * builds an AudioRecorder subclass and runs it on a thread named "AudioRecorder". That recorder's
 * start, buffer and stop callbacks drive onMicrophoneOpened, onMicrophoneBuffer and
 * onMicrophoneClosed. open, close and isOpen share the base class's mSyncState lock, and close
 * uses mIsOpening to decide whether to tear down the recorder and thread.
 */
package com.zalvidor.wave.thinclient.media;

import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.os.Build;

import com.zalvidor.wave.thinclient.data.WSDKPreferences;
import com.zalvidor.wave.thinclient.logging.WtcLog;

/**
 * Platform-specific microphone built on AudioRecorder.
 */
public class WtcMediaDeviceMicrophonePlatform extends WtcMediaDeviceMicrophone {

    private static final String TAG = WtcLog.TAG(WtcMediaDeviceMicrophonePlatform.class);
    private static final boolean DBG = true;
    private static final boolean VDBG = false;

    private byte bufferbyte = 0;

    /**
     * 8000 samples per second of 16-bit mono gives 16000 bytes of raw PCM each second before
     * encoding.
     */
    private static final int AUDIO_RECORDER_SAMPLE_RATE = 8000;
    private static final int AUDIO_RECORDER_CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    private static final int AUDIO_RECORDER_ENCODING_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Created by each open that gets past super.open, and cleared by close.
     */
    private AudioRecorder mAudioRecorder;
    /**
     * isOpen reports whether this thread is alive, so a recorder that has returned from run counts
     * as closed even before close clears the field.
     */
    private Thread mThreadAudioRecorder;
    /**
     * Set true once a recorder thread is started and set false only in close, so after an open the
     * next close always tears the recorder down, whatever super.close returns.
     */
    private boolean mIsOpening;
    private int mAudioSource;
    private WSDKPreferences mPreferences;

    public WtcMediaDeviceMicrophonePlatform(WtcMediaCodec mediaEncoder, WSDKPreferences preferences) {
        setMediaEncoder(mediaEncoder);
        // Devices on API level 23 and one manufacturer use the plain MIC source, and all others
        // use VOICE_COMMUNICATION; the choice is fixed for the life of the object and reused by
        // every recorder created in open.
        if (Build.VERSION.SDK_INT == 23 || Build.MANUFACTURER.equalsIgnoreCase("Sonimtech"))
        {
            mAudioSource = MediaRecorder.AudioSource.MIC;
            WtcLog.info(TAG, "Downgrading to MediaRecorder.AudioSource.MIC for Marshmallow");
        } else {
            mAudioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        }
        mPreferences = preferences;
        try {
            // The computed size is discarded; the call makes an unsupported source and format
            // combination raise IllegalArgumentException here, at construction, rather than later
            // on the recorder thread.
            AudioRecorder.findMinBufferSizeInBytes(mAudioSource,
                    AUDIO_RECORDER_SAMPLE_RATE, AUDIO_RECORDER_CHANNEL_CONFIG, AUDIO_RECORDER_ENCODING_FORMAT, 10);
        }
        catch (IllegalArgumentException e) {
            WtcLog.error(TAG, "Error calculating microphone buffer size", e);
            // Rethrowing means no object is constructed when the buffer size cannot be computed.
            throw e;
        }
    }

    /**
     * Returns the source chosen in the constructor, either MIC or VOICE_COMMUNICATION.
     */
    public int getAudioSource() {
        return mAudioSource;
    }

    @Override
    public void setLevel(int level) {
        // ignore on Android
    }

    @Override
    public int getLevel() {
        // ignore on Android
        return -1;
    }

    @Override
    public boolean isOpen() {
        synchronized (mSyncState) {
            // Both the null check and the liveness check are made under the lock, so open and
            // close cannot swap the thread reference between them.
            return (mThreadAudioRecorder != null && mThreadAudioRecorder.isAlive());
        }
    }

    @Override
    public boolean open(final Runnable runAfterOpened) {
        try {
            WtcLog.debug(TAG, "+open(runAfterOpened=" + runAfterOpened + ")");
            synchronized (mSyncState) {
                // When the base class returns true, this returns true without creating a recorder
                // or thread; otherwise it builds and starts one and returns false.
                if (super.open(runAfterOpened) == true) {
                    WtcLog.info(TAG, "if(super.open(runAfterOpened) return true");
                    return true;
                }
                // Create the recorder thread
                final int codecBytesPerAudioFrame = mMediaEncoder.getBytesPerFrame();
                WtcLog.info(TAG, "new AudioRecorder...");
                // The encoder's bytes per frame is passed to the recorder alongside the fixed
                // rate, channel and encoding.
                mAudioRecorder = new AudioRecorder(mAudioSource,
                                                   AUDIO_RECORDER_SAMPLE_RATE,
                                                   AUDIO_RECORDER_CHANNEL_CONFIG,
                                                   AUDIO_RECORDER_ENCODING_FORMAT,
                                                   codecBytesPerAudioFrame, mPreferences) {
                    byte[] bufferEncoded;

                    @Override
                    protected void onAudioRecorderStarted(int bufferLengthBytes) {
                        // The encode target is allocated once per recorder start, sized from the
                        // length the recorder reports, and reused for every captured buffer.
                        this.bufferEncoded = new byte[bufferLengthBytes];
                        onMicrophoneOpened();
                        WtcLog.info(TAG, "onAudioRecorderStarted: bufferEncoded.length = " + bufferLengthBytes);
                    }

                    @Override
                    protected void onAudioRecorderStopped(Exception error) {
                        super.onAudioRecorderStopped(error);

                        // Passes true to onMicrophoneClosed only when the recorder stopped with an
                        // exception; the encode buffer is dropped afterwards.
                        onMicrophoneClosed(error != null);
                        this.bufferEncoded = null;
                        WtcLog.info(TAG, "onAudioRecorderStopped");
                    }
                    
                    @Override
                    protected int onAudioRecorderGotBuffer(short[] bufferUnencoded,
                                                           int offsetUnencoded,
                                                           int lengthUnencoded)
                            throws InterruptedException {
                        // Encodes the samples into bufferEncoded; the returned byte count, not the
                        // array length, bounds what is forwarded.
                        int lengthEncoded = encode(bufferUnencoded, offsetUnencoded, lengthUnencoded, bufferEncoded);

                        // A zero or negative length is logged and not forwarded, but it is still
                        // returned to the recorder.
                        if (lengthEncoded > 0)
                        {
                            onMicrophoneBuffer(bufferEncoded, 0, lengthEncoded);
                        }
                        else {
                            WtcLog.warn(TAG, "encode(...) returned 0 bytes");
                        }
                        return lengthEncoded;
                    }
                };
                // start the recorder thread
                mThreadAudioRecorder = new Thread(mAudioRecorder, "AudioRecorder");
                WtcLog.debug(TAG, "+mThreadAudioRecorder.start()");
                // run() executes on the new thread, so the callbacks above fire there and not on
                // the caller's thread.
                mThreadAudioRecorder.start(); // Calls mAudioRecorder.run()
                WtcLog.debug(TAG, "-mThreadAudioRecorder.start()");
                // track opening state to know if state change events need to be
                // ignored.
                // example: call had not started; going from close => open or
                // open => close
                mIsOpening = true;

                // Returns false after starting the thread; the opened notification arrives later
                // from onAudioRecorderStarted on the recorder thread.
                return false;
            }
        }
        finally {
            // The finally block logs the exit on every path, including the early true return.
            WtcLog.debug(TAG, "-open(runAfterOpened=" + runAfterOpened + ")");
        }
    }

    private byte[] getByteArray(short[] shortArray) {
        byte[] retArray = new byte[shortArray.length * 2];
        byte[] ret = new byte[2];
        int i=0;
        for (short s :shortArray){
            ret[0] = (byte) (s & 0x00FF);
            ret[1] = (byte) (s >> 8 & 0xFF);
            retArray[i] = ret[0];
            i++;
            retArray[i] = ret[1];
            i++;
        }
        return retArray;
    }

    private byte[] dataSent(byte[] buffer, int length, int option) {
        WtcLog.info("MicDataSentUnencoded", "ByteSize: " + buffer.length);

        if (option == 1) {
            buffer = new byte[buffer.length];
        }
        else if (option == 2) {
            buffer = new byte[buffer.length];
            for (int i=0; i<length; i++) {
                buffer[i] = bufferbyte;
            }
            bufferbyte++;
        }

        int max = length - 1;
        StringBuilder builder = new StringBuilder(length * 5);
        for (int i=0; i < max; ++i) {
            StringBuilder s = new StringBuilder(Integer.toHexString(buffer[i] & 0xFFFF));
            while (s.length() < 4) {
                s.insert(0, "0"); //pad with leading zero if needed
            }
            builder.append(s.toString() + " ");
        }
        StringBuilder s = new StringBuilder(Integer.toHexString(buffer[length - 1] & 0xFFFF));
        while (s.length() < 4) {
            s.insert(0, "0"); //pad with leading zero if needed
        }
        builder.append(s.toString());
        String test = builder.toString();
        longInfo(test);
        WtcLog.info("MicDataSentUnencoded", "");
        return buffer;
    }

    // Logs in chunks of at most 4000 characters
    private static void longInfo(String str) {
        if(str.length() > 4000) {
            WtcLog.info("MicDataSentUnencoded", str.substring(0, 4000));
            longInfo(str.substring(4000));
        } else {
            WtcLog.info("MicDataSentUnencoded", str);
        }
    }

    @Override
    public boolean close(boolean error, Runnable runAfterClosed) {
        boolean isRegistered = false;
        final String callerSig;

        // The signature string is built once, so the entry log in the try and the exit log in the
        // finally match.
        callerSig = new StringBuilder("close(error=")
                .append(error)
                .append(", runAfterClosed=")
                .append(runAfterClosed)
                .append(")")
                .toString();

        try {
            // Closes caused by an error are logged at error level on entry and on exit.
            if (error == true) {
                WtcLog.error(TAG, "+" + callerSig);
            }
            else {
                WtcLog.debug(TAG, "+" + callerSig);
            }

            synchronized (mSyncState) {
                // Tears down when the base class returns false or when an open has been started;
                // only when super.close returns true and no open is pending does this return true
                // and leave the recorder and thread in place.
                if (!super.close(error, runAfterClosed) || mIsOpening) {
                    if (mAudioRecorder != null) {
                        WtcLog.debug(TAG, "+mAudioRecorder.stop()");
                        // The recorder is stopped before its thread is interrupted, and both
                        // references are cleared, so isOpen turns false and a later open builds
                        // fresh ones.
                        mAudioRecorder.stop();
                        WtcLog.debug(TAG, "-mAudioRecorder.stop()");
                        mAudioRecorder = null;
                        WtcLog.info(TAG, "mAudioRecorder = null");
                    }
                    if (mThreadAudioRecorder != null) {
                        WtcLog.debug(TAG, "+mThreadAudioRecorder.interrupt()");
                        // The interrupt wakes the recorder thread if it is blocked in an
                        // interruptible call.
                        mThreadAudioRecorder.interrupt();
                        WtcLog.debug(TAG, "-mThreadAudioRecorder.interrupt()");
                        mThreadAudioRecorder = null;
                        WtcLog.info(TAG, "mThreadAudioRecorder = null");
                    }
                    mIsOpening = false;
                    WtcLog.info(TAG, "mIsOpening = false");
                }
                else {
                    isRegistered = true;
                    WtcLog.info(TAG, "super.close(error, runAfterClosed) && !mIsOpening");
                }
            }

            // True only when the else branch above ran.
            return isRegistered;
        }
        finally {
            if (error == true) {
                WtcLog.error(TAG, "-" + callerSig);
            }
            else {
                WtcLog.debug(TAG, "-" + callerSig);
            }
        }
    }
}
