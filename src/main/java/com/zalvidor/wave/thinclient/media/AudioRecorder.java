/*
 * Captures microphone audio on its own thread and hands fixed-size blocks of 16-bit samples to a
 * subclass. run() first probes a working buffer size with findMinBufferSizeInBytes. It then opens
 * an AudioRecord ten times that size, attaches microphone effects through WaveAudioEffects,
 * reports the block length through onAudioRecorderStarted, and loops read() into
 * onAudioRecorderGotBuffer until stop() takes effect or a read or the callback yields no data.
 * stop() and run() share mIsRecording and mStopRequested under mSyncAudioRecord.
 * onAudioRecorderStopped runs from run()'s finally block to stop and release the recorder and its
 * effects.
 */
package com.zalvidor.wave.thinclient.media;

import android.media.AudioRecord;
import android.os.Build;

import com.zalvidor.wave.thinclient.data.WSDKPreferences;
import com.zalvidor.wave.thinclient.logging.WtcLog;

import java.io.IOException;

public abstract class AudioRecorder implements Runnable {

    private static final String TAG = WtcLog.TAG(AudioRecorder.class);

    private static final boolean DBG = true;
    private static final boolean VDBG = false;

    private final int mAudioSource;
    private final int mAudioSampleRate;
    private final int mAudioChannelConfig;
    private final int mAudioEncodingFormat;
    private final int mAudioFrameBytes;

    /**
     * Lock for the flag handshake between stop() and run() and for the teardown of mAudioRecord in
     * onAudioRecorderStopped.
     */
    private final Object mSyncAudioRecord = new Object();
    /**
     * Null before run() creates it and again after onAudioRecorderStopped releases it.
     */
    private AudioRecord mAudioRecord;

    private WaveAudioEffects mWaveAudioEffects;

    /**
     * Read without the lock on every loop pass in run(); volatile so that a stop() from another
     * thread is seen by the recording thread.
     */
    private volatile boolean mIsRecording;

    /**
     * Lets a stop() that arrives before run() has started still take effect; cleared by run() on
     * entry and by onAudioRecorderStopped.
     */
    private boolean mStopRequested;

    public AudioRecorder(int audioSource, int audioSampleRate, int audioChannelConfig, int audioEncodingFormat, int audioFrameBytes, WSDKPreferences preferences) {

        mAudioSource = audioSource;
        mAudioSampleRate = audioSampleRate;
        mAudioChannelConfig = audioChannelConfig;
        mAudioEncodingFormat = audioEncodingFormat;
        mAudioFrameBytes = audioFrameBytes;

        // WaveAudioEffects rejects null preferences, so a null here makes constructing the
        // recorder throw IllegalArgumentException.
        mWaveAudioEffects = new WaveAudioEffects(preferences);
    }

    /**
     * Returns the smallest multiple of the platform minimum buffer size at which a probe
     * AudioRecord reaches STATE_INITIALIZED. Multipliers 1 to maxMultiplier - 1 are tried in
     * order; with a platform minimum of 3840 bytes and maxMultiplier 10, the candidates run 3840,
     * 7680, up to 34560. Throws IllegalArgumentException when the platform rejects the
     * configuration or no candidate initializes. A maxMultiplier of 1 or less tries nothing and
     * always throws.
     */
    public static int findMinBufferSizeInBytes(int audioSource, int audioSampleRate, int audioChannelConfig, int audioEncodingFormat, int maxMultiplier) throws IllegalArgumentException {

        WtcLog.debug(TAG, "audioSource=" + audioSource);
        WtcLog.debug(TAG, "audioSampleRate=" + audioSampleRate);
        WtcLog.debug(TAG, "audioChannelConfig=" + audioChannelConfig);
        WtcLog.debug(TAG, "audioEncodingFormat=" + audioEncodingFormat);

        // Get the minimum buffer size for the desired AudioRecord configuration
        int minBufferSize = AudioRecord.getMinBufferSize(audioSampleRate, audioChannelConfig, audioEncodingFormat);
        if ((minBufferSize == AudioRecord.ERROR_BAD_VALUE) ||
                (minBufferSize == AudioRecord.ERROR)) {
            // This device does not support the requested recording configuration
            throw new IllegalArgumentException();
        }

        // Print out the results of the call, just for debugging
        WtcLog.info(TAG, "minBufferSize=" + minBufferSize);

        // Using minimum buffer size too small could impact recording performance.
        // Try with 1x, 2x, 3x, ... minimum buffer size till a valid AudioRecord is created

        AudioRecord audioRecord = null;
        for (int i = 1; i < maxMultiplier; ++i) {
            try {
                // Create our AudioRecord instance
                int bufferSize = i * minBufferSize;

                WtcLog.info(TAG, "Trying bufferSize=" + bufferSize + " (" + minBufferSize + " * " + i + ")");
                audioRecord = new AudioRecord(audioSource, audioSampleRate, audioChannelConfig, audioEncodingFormat, bufferSize);

                if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                    // Not initialized with this buffer size,
                    // try some bigger buffer size, till maxMultiplier.
                    continue;
                } else {
                    // We found the best buffer size.
                    WtcLog.info(TAG, "Found bufferSize=" + bufferSize + " (" + minBufferSize + " * " + i + ")");

                    // The finally block still runs before this value is returned, so the probe is
                    // released and the caller must build its own AudioRecord with this size.
                    return bufferSize;
                }
            } catch (IllegalArgumentException e) {
                WtcLog.warn(TAG, "findMinBufferSize - IllegalArgumentException", e);

                continue; // Try some bigger buffer size
            } finally {
                if (audioRecord != null) {
                    // The probe AudioRecord is only needed to test the buffer size
                    audioRecord.release();
                    // Resetting to null keeps a later iteration's finally block from releasing the
                    // same probe twice when that iteration's constructor throws.
                    audioRecord = null;
                }
            }
        }

        // Most probably we will not reach here... but if we reached,
        // we really do not have supported buffer size :(
        throw new IllegalArgumentException("Failed to initialize AudioRecord with bufferSize <= " + maxMultiplier + " * minBufferSize=" + minBufferSize);
    }

    /**
     * Only asks the loop in run() to finish; the AudioRecord is stopped and released later on the
     * recording thread by onAudioRecorderStopped. Setting mStopRequested as well covers a stop()
     * that comes before run() has read the flags.
     */
    public void stop() {
        WtcLog.info(TAG, "+stop()");

        synchronized (mSyncAudioRecord) {
            mIsRecording = false;
            mStopRequested = true;
        }

        WtcLog.info(TAG, "-stop()");
    }

    /**
     * Called once on the recording thread, before recording starts, with the length in shorts of
     * the block array.
     */
    abstract protected void onAudioRecorderStarted(int bufferSize);
    /**
     * Receives each delivered block, and its return value replaces the read length. A result of 0
     * ends recording normally, a negative one is reported as an error, and an InterruptedException
     * also ends recording and reaches onAudioRecorderStopped.
     */
    abstract protected int onAudioRecorderGotBuffer(short[] bufferUnencoded, int offsetInShorts, int sizeInShorts) throws InterruptedException;
    
    /**
     * Runs on the recording thread from run()'s finally block after a normal end, a stop or a
     * failure. It stops the recorder only in STATE_INITIALIZED, because AudioRecord.stop throws
     * IllegalStateException otherwise, then always releases it and the microphone effects.
     */
    protected void onAudioRecorderStopped(Exception exception) {
        synchronized (mSyncAudioRecord) {
            mIsRecording = false;
            mStopRequested = false;
            if (mAudioRecord != null) {
                WtcLog.info(TAG, "stop: mAudioRecord.getState() == " + mAudioRecord.getState());
                if (mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                    WtcLog.info(TAG, "stop: +mAudioRecord.stop()");
                    mAudioRecord.stop();
                    WtcLog.info(TAG, "stop: -mAudioRecord.stop()");
                }

                WtcLog.info(TAG, "stop: +mAudioRecord.release()");
                mAudioRecord.release();
                WtcLog.info(TAG, "stop: -mAudioRecord.release()");

                mAudioRecord = null;

                mWaveAudioEffects.releaseMicrophoneEffects();
            }
        }
    }
    
    /**
     * Turns the probed byte size into the sample array length: a quarter of the bytes in general
     * and half on one device model. For 3840 bytes that is 960 shorts, or 1920 on that model, well
     * below the recorder's buffer of ten times the probed size.
     */
    private int getShortBufferSize(int minBufferSizeInBytes) {
        
        int bufferSizeInShorts;
        
        if (Build.MODEL.equalsIgnoreCase("SGH-T399")) {
            bufferSizeInShorts = minBufferSizeInBytes/2;
        }
        else {
            bufferSizeInShorts = minBufferSizeInBytes/4;
        }
        
        return bufferSizeInShorts;
    }
    
    /**
     * Starting value of the skip counter in run(): 4 for one device model, otherwise 0, where 0
     * skips nothing.
     */
    private int getBuffersToRemove(String model) {
        
        int buffersToRemove = 0;
        
        if (model.equalsIgnoreCase("Nexus 5X")) {
            buffersToRemove = 4;
        }
        
        return buffersToRemove;
    }
    
    /**
     * Number of reads still made once recording is stopped: 15 for two device models, otherwise 1.
     */
    private int getAudioPassesToAdd(String model) {
        
        int audioPassesToAdd = 1;
        
        if (model.equalsIgnoreCase("SAMSUNG-SM-G870A") || model.equalsIgnoreCase("SM-G900V")) {
            audioPassesToAdd = 15;
        }
        
        return audioPassesToAdd; 
    }
    
    @Override
    public void run() {

        Exception exception = null;
        try {
            WtcLog.info(TAG, "+run()");

            // A stop() that arrived before this point leaves mIsRecording false, so the loop
            // performs only the post-stop passes.
            synchronized (mSyncAudioRecord) {
                mIsRecording = !mStopRequested;
                mStopRequested = false;
            }

            // An unsupported configuration throws IllegalArgumentException here, which the catch
            // block passes on to onAudioRecorderStopped.
            int minBufferSizeInBytes = findMinBufferSizeInBytes(mAudioSource, mAudioSampleRate, mAudioChannelConfig, mAudioEncodingFormat, 10);
            WtcLog.info(TAG, "minBufferSizeInBytes(ORIGINAL)=" + minBufferSizeInBytes);
            WtcLog.info(TAG, "mAudioFrameBytes=" + mAudioFrameBytes);
            
            WtcLog.info(TAG, "+audioRecord = new AudioRecord(..., " + minBufferSizeInBytes + ")");
            mAudioRecord = new AudioRecord(mAudioSource, mAudioSampleRate, mAudioChannelConfig, mAudioEncodingFormat, minBufferSizeInBytes*10);
            WtcLog.info(TAG, "-audioRecord = new AudioRecord(..., " + minBufferSizeInBytes + ")");
    
            // Audio effects classes will only enable the effect if it is supported by the Android OS and/or the device
            mWaveAudioEffects.enableMicrophoneEffects(mAudioRecord);
            
            int bufferSizeInShorts = getShortBufferSize(minBufferSizeInBytes);  
            short[] bufferUnencoded = new short[bufferSizeInShorts];   

            // Subclasses learn the block length before the first read, so they can size their own
            // buffers.
            onAudioRecorderStarted(bufferUnencoded.length);

            // Changes the priority of the calling thread, so run() is expected to execute on its
            // own thread.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

            mAudioRecord.startRecording();

            // Number of initial buffers to throw away on some devices
            int passesToKeep = getBuffersToRemove(Build.MODEL);
            // Number of extra read() passes done after stop() was requested
            int audioPassesToAdd = getAudioPassesToAdd(Build.MODEL);
            
            int length;
            
            // Each pass reads one block. Once mIsRecording is false, every pass spends one of
            // audioPassesToAdd before reading, and the check at the top returns when none are
            // left. With the default of 1, exactly one more block is read after stop(), and the
            // return still goes through finally.
            do {
                if (audioPassesToAdd <= 0) {
                    // All passes done after stop(); end recording without error
                    return;
                }
            	
                if (!mIsRecording) {
                    audioPassesToAdd--;
                }
                
                length = mAudioRecord.read(bufferUnencoded, 0, bufferUnencoded.length); 
                // The skip counter stops at zero, and a block is passed on only in a pass that
                // leaves it at zero. With a start of 0, every block is delivered.
                if (passesToKeep != 0) {
                    passesToKeep--;
                }
                
                // Data of the passes being thrown away is skipped
                if (length > 0 && passesToKeep == 0) {
                    length = onAudioRecorderGotBuffer(bufferUnencoded, 0, length);
                }
            } while (length > 0);
            
            String errorString = null;

            // Only values of 0 or less reach here. Zero ends without error; the known AudioRecord
            // error codes and any other negative value become an IOException that
            // onAudioRecorderStopped receives.
            switch (length) {
                case AudioRecord.ERROR_INVALID_OPERATION:
                    errorString = "AudioRecord.ERROR_INVALID_OPERATION(" + length + ")";
                    break;

                case AudioRecord.ERROR_BAD_VALUE:
                    errorString = "AudioRecord.ERROR_BAD_VALUE(" + length + ")";
                    break;

                case AudioRecord.ERROR:
                    errorString = "AudioRecord.ERROR(" + length + ")";
                    break;

                case 0: {
                    // End of Stream
                    WtcLog.warn(TAG, "length == 0; // ending recording");
                    break;
                }

                default:
                    errorString = "AudioRecord.ERROR UNKNOWN(" + length + ")";
                    break;
            }

            if (errorString != null) {
                WtcLog.error(TAG, errorString);

                throw new IOException(errorString);
            }
        } catch (Exception e) {
            WtcLog.error(TAG, "run: EXCEPTION", e);

            // Any failure, including the IOException above, is passed on to
            // onAudioRecorderStopped; a normal end passes null.
            exception = e;
        } finally {
            onAudioRecorderStopped(exception);

            WtcLog.info(TAG, "-run()");
        }
    }
    
    /**
     * Counter shared by both logging helpers: flag 2 fills a block with its current value and then
     * increments it, wrapping from 32767 to -32768.
     */
    private short buffershort = 0;
    
    /**
     * Logs a block as space-separated four-digit hex words and returns the data it logged. Flag 1
     * returns a zeroed array of the same length without logging; flag 2 substitutes a copy whose
     * first sendLength entries hold the counter; any other flag logs sendData itself. Logging
     * starts at sendOffset.
     */
    private short[] logUnencodedHexSendData(short[] sendData, int sendOffset, int sendLength, int logSendDataFlag) {
        
        int shortToHex;
        int j;
        short[] newSendData;
    
    	if (logSendDataFlag ==1) {
    	    // Replace the data with silence, without logging
    		return new short[sendData.length];
        } else if (logSendDataFlag ==2) {
    	    newSendData = new short[sendData.length];
    		for (int i = 0; i < sendLength; i++) {
    		    newSendData[i] = buffershort;
    		}

        	buffershort ++;	
        } else {
            newSendData = sendData;        	
        }
        
        // The loop logs up to lastElement - 1; that element is then logged once more at the end
        int lastElement = sendOffset + sendLength -1;
        StringBuilder stringBuilder = new StringBuilder(sendLength * 5);

        for (int i = sendOffset; i < lastElement; i++) {

            // Masking to 16 bits prints negatives in two's complement, so -1 becomes ffff rather
            // than a sign-extended ffffffff.
            shortToHex = newSendData[i] & 0xffff;

            StringBuilder byteString = new StringBuilder(4);
            byteString.append(Integer.toHexString(shortToHex));
            // Left-pads to four digits: 10 gives a, padded to 000a.
            j = 4 - byteString.length();
            while (j-- > 0) {
                byteString.insert(0, "0");
            } 
            
            stringBuilder.append(byteString.toString() + " ");
           
        }

        StringBuilder byteString = new StringBuilder(4); 
        byteString.append(Integer.toHexString(newSendData[lastElement - 1] & 0xffff));
        j = 4 - byteString.length();
        while (j-- > 0) {
            byteString.insert(0, "0");
        }
        stringBuilder.append(byteString.toString()); // no trailing separator
        String test;
        test = stringBuilder.toString();

        // call Logger
        WtcLog.info("MicDataSentUnencoded", test);
        return newSendData;
    }
    
    /**
     * Works like the hex helper but writes each sample as a signed decimal with a comma and space
     * between values, so -1 is logged as -1.
     */
    private short[] logUnencodedShortSendData(short[] sendData, int sendOffset, int sendSize, int logSendDataFlag) {
        
        short[] newSendData;
        
        if (logSendDataFlag ==1) {
            // Replace the data with silence, without logging
            return new short[sendData.length];
        } else if (logSendDataFlag ==2) {
            newSendData = new short[sendData.length];
            for (int i = 0; i < sendSize; i++) {
                newSendData[i] = buffershort;
            }

            buffershort ++; 
        } else {
            newSendData = sendData;         
        }
        
        // The loop logs up to lastElement - 1; that element is then logged once more at the end
        int lastElement = sendOffset + sendSize -1;
        StringBuilder stringBuilder = new StringBuilder(sendSize * 5);
        
        for (int i = sendOffset; i < lastElement; i++) {
            
            StringBuilder byteString = new StringBuilder(4); 
            byteString.append(Integer.toString(newSendData[i]));
            stringBuilder.append(byteString.toString() + ", ");
        }
        
        StringBuilder byteString = new StringBuilder(4); 
        byteString.append(Integer.toString(newSendData[lastElement - 1]));
        stringBuilder.append(byteString.toString()); // no trailing separator
        String test;
        test = stringBuilder.toString();

        // call Logger
        WtcLog.info("MicDataSentUnencoded", test);
        return newSendData;
    }    
}
