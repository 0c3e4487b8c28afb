/*
 * Base for microphone devices: subclasses report whether the device is open and set its level.
 * This class passes state changes and captured buffers to optional listeners, and it encodes
 * samples through a codec that defaults to raw copy. open and close store a runnable that is
 * delivered once, on the matching opened or closed notification, either to the state listener or
 * run directly. The byte counters are static, so they sum over every instance.
 */
package com.zalvidor.wave.thinclient.media;

import com.zalvidor.wave.thinclient.logging.WtcLog;

public abstract class WtcMediaDeviceMicrophone
{
    private static final String TAG             = WtcLog.TAG(WtcMediaDeviceMicrophone.class);

    /**
     * Total of the buffer lengths passed to onMicrophoneBuffer by any instance, whether or not a
     * listener is set.
     */
    private static long         sBytesCapturedLifetime = 0;

    /**
     * Total of the bytes the codec returns from encode, summed over all instances.
     */
    private static long         sBytesEncodedLifetime  = 0;


    public static long getBytesCapturedLifetime()
    {
        return sBytesCapturedLifetime;
    }


    public static long getBytesEncodedLifetime()
    {
        return sBytesEncodedLifetime;
    }

    protected WtcMediaCodec              mMediaEncoder;

    /**
     * Guards the state listener and the two pending runnables; Java monitors are reentrant, so
     * open can call close while holding it.
     */
    protected final Object               mSyncState                   = new Object();                                                    // For callback sync.

    private IWtcMediaMicrophoneStateListener mListenerState                 = null;                                                                 // For callback

    private Runnable mRunAfterOpened;

    private Runnable mRunAfterClosed;

    protected final Object                      mSyncBuffer             = new Object();                                                           // For callback sync.

    private IWtcMediaMicrophoneBufferListener   mListenerBuffer         = null;                                                                   // For callback

    // Value used for the incremental test pattern in logUnencodedSendData
    private short                               buffershort             = 0;


    protected WtcMediaDeviceMicrophone()
    {
        // Passing null installs WtcMediaCodecRawCopy, so mMediaEncoder is never null.
        setMediaEncoder(null);
    }

    // default to raw copy
    public void setMediaEncoder(WtcMediaCodec mediaEncoder)
    {
        mMediaEncoder = mediaEncoder == null ? new WtcMediaCodecRawCopy() : mediaEncoder;
    }

    public WtcMediaCodec getMediaEncoder()
    {
        return mMediaEncoder;
    }

    // callback override/register
    public void setStateListener(IWtcMediaMicrophoneStateListener listener)
    {
        synchronized (mSyncState)
        {
            mListenerState = listener;
        }
    }

    public void setBufferListener(IWtcMediaMicrophoneBufferListener listener)
    {
        synchronized (mSyncBuffer)
        {
            mListenerBuffer = listener;
        }
    }
    
    /**
     * Unlike setBufferListener, a null argument is ignored and the current listener is kept.
     */
    public void setNonNullBufferListener(IWtcMediaMicrophoneBufferListener listener){
        if (listener != null){
            mListenerBuffer = listener;
        }
    }

    // open/close/onopened/onclosed
    public boolean open(Runnable pRunAfterOpened)
    {
        synchronized (mSyncState)
        {
            // Stored first so that onMicrophoneOpened can deliver it; if the device is not open
            // yet, it stays pending for a later call.
            mRunAfterOpened = pRunAfterOpened;

            // Runs the close path with no runnable, which clears any runnable left pending by an
            // earlier close. If the device is already closed, it also notifies onMicrophoneClosed
            // with error false.
            close(false, null);
            final boolean opened = isOpen();
            if (opened)
            {
                onMicrophoneOpened();
            }

            return opened;
        }
    }

    protected void onMicrophoneOpened()
    {
        synchronized (mSyncState)
        {
            WtcLog.info(TAG, "onMicrophoneOpened()");
            if (mListenerState != null)
            {
                // The listener receives the runnable and decides when to run it; in that case this
                // class does not run it itself.
                mListenerState.onMicrophoneOpened(mRunAfterOpened);
            }
            else
            {
                // No listener; run the runnable directly.

                if (mRunAfterOpened != null)
                {
                    mRunAfterOpened.run();
                }
            }
            // Cleared so that the runnable is delivered only once.
            mRunAfterOpened = null;
        }
    }

    public boolean close(boolean pError, Runnable pRunAfterClosed)
    {
        synchronized (mSyncState)
        {
            WtcLog.info(TAG, "onMicrophoneClosed()");
            mRunAfterClosed = pRunAfterClosed;

            // True when the device reports not open; otherwise the runnable stays stored until a
            // subclass calls onMicrophoneClosed.
            final boolean closed = !isOpen();
            if (closed)
            {
                onMicrophoneClosed(pError);
            }
            return closed;
        }
    }

    protected void onMicrophoneClosed(boolean pError)
    {
        synchronized (mSyncState)
        {
            if (mListenerState != null)
            {
                mListenerState.onMicrophoneClosed(pError, mRunAfterClosed);
            }
            else
            {
                // No listener; run the runnable directly, as is done on open.

                if (mRunAfterClosed != null)
                {
                    mRunAfterClosed.run();
                }
            }
            mRunAfterClosed = null;
        }
    }

    /*
     * onBuffer
     */
    public void onMicrophoneBuffer(byte[] buffer, int offset, int length)
    {
        synchronized (mSyncBuffer)
        {
            // Counted before the listener check, so data that arrives with no listener still adds
            // to the total.
            WtcMediaDeviceMicrophone.sBytesCapturedLifetime += length;

            if (mListenerBuffer != null)
            {
                mListenerBuffer.onMicrophoneBuffer(buffer, offset, length);
            }
        }
    }

    // callback interface
    // state changes
    public interface IWtcMediaMicrophoneStateListener
    {

        void onMicrophoneOpened(Runnable pRunAfterOpened);

        void onMicrophoneClosed(boolean pError, Runnable pRunAfterClosed);
    }

    // new data buffer available
    public interface IWtcMediaMicrophoneBufferListener
    {
        void onMicrophoneBuffer(byte[] buffer, int offset, int length);
    }

    public abstract boolean isOpen();

    public abstract void    setLevel(int pVolume);

    public abstract int     getLevel();

    public int encode(short[] bufferUnencoded, int offset, int length, byte[] bufferEncoded){
        // With the raw-copy codec, 160 samples give 320 bytes, which is what the counter grows by.
        int bytesEncoded = mMediaEncoder.encode(bufferUnencoded, offset, length, bufferEncoded);
        sBytesEncodedLifetime += bytesEncoded;
        return bytesEncoded;
    }
    
    /**
     * Audio diagnostic: optionally replaces the data to be sent with a test pattern and logs it.
     *
     * @param testCase 1 sends only zeros, 2 sends an incrementing pattern, anything else leaves the data unchanged
     */
    private short[] logUnencodedSendData(short[] bufferUnencoded, int offset, int length, int testCase)
    {
        
        // Test Case 1: send only 0's
        if (testCase == 1) {
            // A new zero-filled array; the caller's array is left unchanged, and this replacement
            // is what gets returned.
            bufferUnencoded = new short[bufferUnencoded.length];
        }
        
        // Test Case 2: send incremental pattern queued in buffer
        if (testCase == 2) {
            bufferUnencoded = new short[bufferUnencoded.length];
            // Fills indices 0 to length-1 with one value and then steps it, so successive calls
            // send all 0s, then all 1s, and so on, wrapping from 32767 to -32768.
            for (int i=0; i < length; i++) {
                bufferUnencoded[i] = buffershort;
            }
            buffershort++;
        }
        
        // This will be the data that is actually sent to be encoded
        int loopend = offset + length - 1; 
        // Needs a length of at least 1, because the element at offset+length-1 is appended after
        // the loop; for offset 0 and values 5, 6, 7 the log reads {5, 6, 7}.
        StringBuilder sb = new StringBuilder(length);
        sb.append("{");
        for (int i=offset; i < loopend; i++)
        {
            sb.append(bufferUnencoded[i] + ", ");
        }
        sb.append(bufferUnencoded[loopend] + "}");
        
        String test = sb.toString();
        WtcLog.info("MicDataSentUnencoded", test);
        return bufferUnencoded;
    }
}
