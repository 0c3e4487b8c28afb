package com.zalvidor.wave.thinclient.media;

import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.util.WtcArrayBlockingQueue;
import com.zalvidor.wave.thinclient.util.WtcArrayQueue;

/**
 * Base class for an audio speaker.
 */
public abstract class WtcMediaDeviceSpeaker {

    private static final String TAG = WtcLog.TAG(WtcMediaDeviceSpeaker.class);

    /** 3 seconds */
    public static final int DEFAULT_AUTO_CLOSE_TIMEOUT_MS = 3000;

    /**
     * Speaker state monitoring interface.
     */
    public interface IWtcMediaSpeakerStateListener {
        void onSpeakerOpening();

        /**
         * @param error
         *            true if closed due to an error
         */
        void onSpeakerClosed(boolean error);
    }

    /**
     * Speaker buffering interface.
     */
    public interface IWtcMediaSpeakerBufferListener {
        boolean onSpeakerBuffer(); // true=play, false=mute
    }

    private IWtcMediaSpeakerStateListener mListenerState;
    private IWtcMediaSpeakerBufferListener mListenerBuffer;
    private int mAutoCloseTimeout; // shutdown if the client doesn't write to
                                   // the speaker
    protected WtcMediaCodec mMediaDecoder;
    /**
     * Reception starts ignored, so write() drops all data until setIgnoreRx(false) is called.
     */
    protected boolean mIgnoreRx = true; // ignores received data

    /**
     * Holds copied encoded buffers waiting for the player. SparePool recycles those copies after
     * decoding.
     */
    private final WtcArrayBlockingQueue mQueueEncoded;
    private final SparePool mSparePool;

    /**
     * Sets up the default timeout and queues and starts with a pass-thru
     * decoder.
     */
    protected WtcMediaDeviceSpeaker() {
        this.mAutoCloseTimeout = DEFAULT_AUTO_CLOSE_TIMEOUT_MS;
        this.mQueueEncoded = new WtcArrayBlockingQueue("QueueSpeakerEncoded");
        this.mSparePool = new SparePool();
        // Null installs the raw-copy decoder, so mMediaDecoder is never null.
        this.setMediaDecoder(null);
    }

    /**
     * @param mediaDecoder
     *            the decoder to use; null for pass-thru
     */
    public void setMediaDecoder(WtcMediaCodec mediaDecoder) {
        this.mMediaDecoder = (mediaDecoder == null) ? new WtcMediaCodecRawCopy() : mediaDecoder;
    }

    public void setStateListener(IWtcMediaSpeakerStateListener l) {
        this.mListenerState = l;
    }

    public void setBufferListener(IWtcMediaSpeakerBufferListener l) {
        this.mListenerBuffer = l;
    }

    public void maintenance(boolean log) {
        this.mQueueEncoded.maintenance();
        this.mSparePool.maintenance(log);
    }

    /**
     * @param autoCloseTimeout
     *            the timeout, in milliseconds
     */
    public void setAutoCloseTimeout(int autoCloseTimeout) {
        this.mAutoCloseTimeout = autoCloseTimeout;
    }

    /** @return the timeout setting, in milliseconds */
    public long getAutoCloseTimeout() {
        return this.mAutoCloseTimeout; // Long for compatibility with
                                       // checkAutoCloseTimeout()
    }

    /**
     * @param timeLastWrite
     *            - the time of the caller's last speaker activity
     * @return true if the timeout has passed since timeLastWrite
     */
    public boolean checkAutoCloseTimeout(final long timeLastWrite) {
        boolean closed = false;

        // The timeout passes only strictly after the limit. For example, a last write at 10000 ms
        // with a 3000 ms timeout reports closed from 13001 ms, not at 13000 ms.
        if (timeLastWrite + this.mAutoCloseTimeout < System.currentTimeMillis()) {
            WtcLog.warn(TAG, "Speaker inactivity timeout: timeLastWrite > " + this.mAutoCloseTimeout);
            closed = true;
        }
        return closed;
    }

    /** @return true if the speaker ignores incoming data */
    public boolean isIgnoreRx() {
        return this.mIgnoreRx;
    }

    /**
     * @param ignoreRx
     *            if true, then incoming data is not written to the speaker
     */
    public void setIgnoreRx(boolean ignoreRx) {
        this.mIgnoreRx = ignoreRx;
    }

    public abstract void setVolume(int volume);

    protected void open() throws WtcMediaExceptionPlatform {

        if (this.mListenerState != null) {
            this.mListenerState.onSpeakerOpening();
        }
    }

    public void close(boolean error) {
        // The queue is emptied before listeners are told, so no queued audio outlives a close.
        this.mQueueEncoded.clear();

        if (this.mListenerState != null) {
            this.mListenerState.onSpeakerClosed(error);
        }
    }

    public abstract boolean isOpen();

    public abstract int getVolume();

    protected boolean onSpeakerBuffer() {
        // Without a buffer listener, the speaker always plays.
        boolean posted = true;

        if (this.mListenerBuffer != null) {
            posted = this.mListenerBuffer.onSpeakerBuffer();
        }
        return posted;
    }

    protected void enqueueEncodedCopy(byte[] bufferEncoded, int offsetEncoded, int lengthEncoded) {

        Spare spareEncoded = this.mSparePool.remove(lengthEncoded);
        // The data is copied, so the caller may reuse its buffer once write() returns.
        System.arraycopy(bufferEncoded, offsetEncoded, spareEncoded.buffer, 0, lengthEncoded);
        this.mQueueEncoded.add(spareEncoded);
    }

    protected int dequeueDecoded(byte[] bufferDecoded) throws InterruptedException {

        return 0;
    }

    protected int dequeueDecoded(short[] bufferDecoded) throws InterruptedException {
        int lengthDecoded;

        // When playing, this waits up to the auto-close timeout for queued data. It returns -1
        // when nothing arrived in time. The spare goes back to the pool after decoding.
        if (onSpeakerBuffer() == true) { // true == play

            Spare spareEncoded = (Spare) this.mQueueEncoded.poll(this.mAutoCloseTimeout);
            if (spareEncoded != null) {

                lengthDecoded = this.mMediaDecoder.decode(spareEncoded.buffer, spareEncoded.length, bufferDecoded);

                this.mSparePool.add(spareEncoded);
            }
            else {
                lengthDecoded = -1;
            }
        }
        else {
            // Keeps audio player running but insert data as 0's
            lengthDecoded = bufferDecoded.length;

            for(int i=0; i < lengthDecoded; i++) {
                bufferDecoded[i] = 0;
            }
        }

        return lengthDecoded;
    }

    private void logData(byte[] bufferDecoded, String tag)
    {
        int length = bufferDecoded.length;
        int max = length - 1;
        StringBuilder builder = new StringBuilder(length * 5);
        for (int i=0; i < max; ++i) {
            StringBuilder s = new StringBuilder(Integer.toHexString(bufferDecoded[i] & 0xFFFF));
            while (s.length() < 4) {
                s.insert(0, "0"); //pad with leading zero if needed
            }
            builder.append(s.toString() + " ");
        }
        StringBuilder s = new StringBuilder(Integer.toHexString(bufferDecoded[length - 1] & 0xFFFF));
        while (s.length() < 4) {
            s.insert(0, "0"); //pad with leading zero if needed
        }
        builder.append(s.toString());
        String test = builder.toString();
        WtcLog.info(tag, test);
    }

    public void write(byte[] bufferEncoded, int offsetEncoded, int lengthEncoded)
            throws WtcMediaExceptionPlatform {
        // Null buffers and ignored reception are dropped without error. Otherwise the first write
        // opens the speaker before the copy is queued.
        if (bufferEncoded != null && !this.mIgnoreRx) {
            if (this.isOpen() != true) {
                open();
            }
            enqueueEncodedCopy(bufferEncoded, offsetEncoded, lengthEncoded);
        }
    }
    /** Pooled buffers for byte copies. */
    private static class Spare {
        private byte[] buffer;
        private int length;

        /**
         * @param length
         *            the buffer length
         */
        public Spare(int length) {
            this.buffer = null;
            this.length = 0;

            this.setLength(length);
        }

        /**
         * @param length
         *            the maximum length of the buffer
         */
        public void setLength(int length) {

            // The array only ever grows. For example, Spare(320) followed by setLength(160) keeps
            // the 320-byte buffer and a length of 160.
            if (this.buffer == null || this.buffer.length < length) {
                this.buffer = new byte[length];
            }
            this.length = length;
        }
    }

    /** Pool of buffers for byte copies. */
    private static class SparePool {
        private final WtcArrayQueue queueSpares;

        public SparePool() {
            this.queueSpares = new WtcArrayQueue("QueueSpeakerSpares");
        }

        public void maintenance(boolean includeLog) {
            synchronized (this.queueSpares) {
                this.queueSpares.maintenance(includeLog);
            }
        }

        protected Spare remove(int length) {
            Spare s;

            // Pool access is synchronized because write() and the player thread both take and
            // return spares. An empty pool allocates a new spare.
            synchronized (this.queueSpares) {
                if (this.queueSpares.isEmpty() == true) {
                    s = new Spare(length); // add
                }
                else {
                    s = (Spare) this.queueSpares.remove();
                    s.setLength(length);
                }
            }
            return s;
        }

        protected void add(Spare s) {
            synchronized (this.queueSpares) {
                this.queueSpares.add(s);
            }
        }
    }
}
