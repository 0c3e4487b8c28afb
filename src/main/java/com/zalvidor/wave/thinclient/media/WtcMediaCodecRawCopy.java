package com.zalvidor.wave.thinclient.media;

// Copies 16-bit samples to and from little-endian bytes.
@SuppressWarnings("unused")
public class WtcMediaCodecRawCopy extends WtcMediaCodec
{

    private static final String LIB_NAME = "RawCopy";

    public WtcMediaCodecRawCopy() {
        // passthrough only
    }

    @Override
    public String getName() {
        return LIB_NAME;
    }

    @Override
    public int getSampleRate() {
        return 8000;
    }

    @Override
    public int getMillisecondsPerFrame() {
        return 20;
    }

    @Override
    public int getByteCountForDuration(final int pMilliseconds, final int pMinBufferSize) {
        // Half the minimum buffer size regardless of duration, e.g. 4096 gives 2048.
        return pMinBufferSize / 2;
    }

    @Override
    public int getBytesPerFrame() {
        return 320;
    }

    @Override
    protected boolean initialize() {
        return true;

    }

    @Override
    public void close() {
        // nothing to free
    }

    // implements WtcMediaCodec Interface
    public int encode(short[] bufferUnencoded, int offset, int length, byte[] bufferEncoded) {
        // Writes 2 bytes per sample starting at index 0, so bufferEncoded needs 2*length bytes.
        // offset applies only to the input.
        int lengthEncoded = 0;
        for (int i = offset, end = offset + length; i < end; i++) {
            // low byte first, then high byte
            {
                bufferEncoded[lengthEncoded++] = (byte) (bufferUnencoded[i] & 0xff);
                // Arithmetic shift, then mask: -2 (0xFFFE) is written as 0xFE, 0xFF.
                bufferEncoded[lengthEncoded++] = (byte) ((bufferUnencoded[i] >> 8) & 0xff);
            }
        }
        return lengthEncoded;
    }

    // implements WtcMediaCodec Interface
    public int decode(byte[] bufferEncoded, int length, short[] bufferUnencoded) {
        int lengthUnencoded = 0;
        // length is expected to be even and gives length/2 samples, e.g. 320 bytes give 160
        // samples.
        for (int i = 0; i < length; i += 2) {
            // NOTE: had to mask off low byte to avoid sign extension
            bufferUnencoded[lengthUnencoded++] = (short) ((bufferEncoded[i + 1] << 8) | (bufferEncoded[i] & 0xff));
        }
        return lengthUnencoded;
    }
}
