package com.zalvidor.wave.thinclient.media;

// define media codec interface to be used by wave
public abstract class WtcMediaCodec
{
    abstract public String   getName();

    // sample rate for input and output in Hertz
    abstract public int      getSampleRate();

    // number of milliseconds per frame
    abstract public int      getMillisecondsPerFrame();

    // number of bytes for the given duration; if that is less than half the suggested minimum size,
    // the suggested minimum size rounded up to whole frames is used instead
    public int      getByteCountForDuration(int durationInMilliseconds, int suggestedMinSize)
    {
        int bytesPerFrame = getBytesPerFrame();
        // Integer division drops partial frames: 50 ms at 20 ms per frame is 2 frames. With 320
        // bytes per frame, 100 ms gives 1600 bytes. A minimum of 4000 has half 2000 > 1600, so the
        // result is 12*320 + 320 = 4160.
        int byteCountForDuration = durationInMilliseconds / getMillisecondsPerFrame() * bytesPerFrame;
        if (byteCountForDuration < suggestedMinSize / 2)
        {
            int remainder = suggestedMinSize % bytesPerFrame;
            int wholeFrames = suggestedMinSize / bytesPerFrame * bytesPerFrame;
            byteCountForDuration = wholeFrames + (remainder > 0 ? bytesPerFrame : 0);
        }
        return byteCountForDuration;
    }

    // number of bytes per frame of unencoded samples
    abstract public int      getBytesPerFrame();

    // prepares the codec for use
    abstract protected boolean initialize();

    // call close before throwing away this object to close its peered object
    abstract public void close();

    // returns number of encoded bytes written to buffer
    abstract public int      encode(short[] bufferUnencoded, int offsetUnencoded, int lengthUnencoded, byte[] bufferEncoded);

    // returns number of unencoded samples written to buffer
    abstract public int      decode(byte[] bufferEncoded, int lengthEncoded, short[] bufferUnencoded);
}
