package com.zalvidor.wave.thinclient.media;

import com.zalvidor.wave.thinclient.logging.WtcLog;

/**
 * GSM 06.10 through GSMCodec: 8000 Hz, 20 ms frames of 160 samples (320 bytes of PCM), each
 * encoded into 33 bytes. Samples that do not fill a frame are kept for the next encode call.
 */
public class WtcMediaCodecGSMPlatform extends WtcMediaCodec
{
    private static final String TAG                  = WtcLog.TAG(WtcMediaCodecGSMPlatform.class);

    private static final int    SAMPLES_PER_FRAME    = 160;

    private final GSMCodec      mCodec;
    private final short[]       mPending             = new short[SAMPLES_PER_FRAME];
    private int                 mPendingLength;

    public WtcMediaCodecGSMPlatform()
    {
        mCodec = new GSMCodec();
    }

    @Override
    public String getName()
    {
        return TAG;
    }

    @Override
    public int getSampleRate()
    {
        return 8000;
    }

    @Override
    public int getMillisecondsPerFrame()
    {
        return 20;
    }

    @Override
    public int getBytesPerFrame()
    {
        return SAMPLES_PER_FRAME * 2;
    }

    @Override
    protected boolean initialize()
    {
        return mCodec.initialize();
    }

    @Override
    public void close()
    {
        mCodec.close();
    }

    @Override
    public int encode(short[] bufferUnencoded, int offsetUnencoded, int lengthUnencoded, byte[] bufferEncoded)
    {
        int total = mPendingLength + lengthUnencoded;
        int whole = total - (total % SAMPLES_PER_FRAME);

        if (whole == 0)
        {
            System.arraycopy(bufferUnencoded, offsetUnencoded, mPending, mPendingLength, lengthUnencoded);
            mPendingLength = total;
            return 0;
        }

        // the pending samples start the first frame; what is left over waits for the next call
        short[] samples = new short[whole];
        int used = whole - mPendingLength;
        System.arraycopy(mPending, 0, samples, 0, mPendingLength);
        System.arraycopy(bufferUnencoded, offsetUnencoded, samples, mPendingLength, used);
        mPendingLength = lengthUnencoded - used;
        System.arraycopy(bufferUnencoded, offsetUnencoded + used, mPending, 0, mPendingLength);

        return mCodec.encode(samples, 0, whole, bufferEncoded);
    }

    @Override
    public int decode(byte[] bufferEncoded, int lengthEncoded, short[] bufferUnencoded)
    {
        return mCodec.decode(bufferEncoded, lengthEncoded, bufferUnencoded);
    }
}
