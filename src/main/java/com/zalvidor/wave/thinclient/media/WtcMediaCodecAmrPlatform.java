/*
 * Declares an 8 kHz codec whose settings all match WtcMediaCodecRawCopy. It inherits that class's
 * encode and decode, so each sample passes through as two little-endian bytes with no compression.
 */
package com.zalvidor.wave.thinclient.media;

import com.zalvidor.wave.thinclient.logging.WtcLog;

@SuppressWarnings("unused")
public class WtcMediaCodecAmrPlatform extends WtcMediaCodecRawCopy
{
    private static final String TAG     = WtcLog.TAG(WtcMediaCodecAmrPlatform.class);


    public WtcMediaCodecAmrPlatform()
    {
        // passthrough only
    }


    @SuppressWarnings("RefusedBequest")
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
    public int getByteCountForDuration(final int pMilliseconds, final int pMinBufferSize)
    {
        // Ignores the duration, as the parent does: a 4096-byte minimum gives 2048.
        return pMinBufferSize / 2;
    }


    @Override
    public int getBytesPerFrame()
    {
        // 8000 samples per second over 20 ms is 160 samples, and at two bytes each that is 320.
        return 320;
    }


    @SuppressWarnings("RefusedBequest")
    @Override
    protected boolean initialize()
    {
        return true;
    }


    @SuppressWarnings("RefusedBequest")
    @Override
    public void close()
    {
        // nothing to free
    }

}
