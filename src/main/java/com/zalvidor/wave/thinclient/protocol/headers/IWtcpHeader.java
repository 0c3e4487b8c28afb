/*
 * Base for fixed-size headers placed at a fixed offset in a memory stream. Subclasses supply the
 * size, offset and sequence width, and their load and dump overrides call these versions first.
 * These versions check or grow the stream to getPayloadOffset and position it at getOffset before
 * any fields are read or written.
 */
package com.zalvidor.wave.thinclient.protocol.headers;

import com.zalvidor.wave.thinclient.util.IWtcMemoryStream;

public abstract class IWtcpHeader {

    public abstract int getSize();

    public abstract int getOffset();

    public abstract int getSequenceNumberBits();

    /**
     * With 16 bits this is (1 << 16) - 1 = 65535.
     */
    public int getSequenceNumberMaximum() {
        final int bits = getSequenceNumberBits();
        final int max = (1 << bits) - 1;
        return max;
    }

    /**
     * Keeps only the low bits, so values wrap: with 16 bits, 70000 becomes 4464 and 65536 becomes
     * 0.
     */
    public int normalizeSequenceNumber(long sequenceNumber) {
        int max = getSequenceNumberMaximum();
        return (int) (max & sequenceNumber);
    }

    public abstract void reset();

    public int getPayloadOffset() {
        return getOffset() + getSize();
    }

    /**
     * reset runs here, before the subclass constructor body, while the subclass's fields still
     * hold their defaults; WtcpControlHeader.reset handles this by creating verOpCode when it is
     * null.
     */
    protected IWtcpHeader() {
        reset();
    }

    protected IWtcpHeader(IWtcMemoryStream buffer) {
        loadNetworkToHostOrder(buffer);
    }

    public void dumpHostToNetworkOrder(IWtcMemoryStream buffer) {
        if (buffer.getLength() < getPayloadOffset()) {
            buffer.setLength(getPayloadOffset());
        }
        buffer.setPosition(getOffset());
    }

    /**
     * Returns false and leaves the position untouched when the stream is shorter than offset plus
     * size.
     */
    public boolean loadNetworkToHostOrder(IWtcMemoryStream buffer) {
        boolean result;
        if (buffer.getLength() >= (getPayloadOffset())) {
            buffer.setPosition(getOffset());
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public String toString() {
        return toString('x');
    }

    public abstract String toString(char format);

}
