/*
 * Values are written at the position through prepareWrite, which raises the length and the
 * capacity so they fit, and read through checkRead, which rejects any count past the length.
 * Because position and length are separate, a caller can write a message, call setPosition(0) and
 * read it back, or call reset to reuse the array. Every integer width goes through writeBigEndian
 * or readBigEndian, and strings build on writeUInt16 and write.
 */
package com.zalvidor.wave.thinclient.util;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Growable byte buffer with independent position and length. Integers are big-endian (network
 * order); strings are a uint16 byte count followed by UTF-8 bytes. Reads never pass the length:
 * they throw IndexOutOfBoundsException instead. Not synchronized.
 */
public class WtcMemoryStream implements IWtcMemoryStream
{
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static final int INITIAL_CAPACITY = 64;

    private byte[] buffer;
    private int length;
    private int position;

    public WtcMemoryStream()
    {
        buffer = new byte[INITIAL_CAPACITY];
    }

    /**
     * Returns the backing array itself, of which only bytes below getLength are content; growth
     * swaps in a new array, so a held reference can go stale.
     */
    public byte[] getBuffer()
    {
        return buffer;
    }

    public int getCapacity()
    {
        return buffer.length;
    }

    public int getLength()
    {
        return length;
    }

    /**
     * Growing keeps the content and zero-fills the new bytes; shrinking drops the tail.
     */
    public void setLength(int length)
    {
        if (length < 0)
        {
            throw new IllegalArgumentException("length must be >= 0: " + length);
        }
        ensureCapacity(length);
        if (length > this.length)
        {
            // After a shrink the old bytes stay in the array past the length; filling makes them
            // read as 0 when the length grows back.
            Arrays.fill(buffer, this.length, length, (byte) 0);
        }
        this.length = length;
    }

    public int incLength(int length)
    {
        setLength(this.length + length);
        return this.length;
    }

    public int getPosition()
    {
        return position;
    }

    /**
     * The position may pass the length; the next write then extends the length.
     */
    public void setPosition(int pos)
    {
        if (pos < 0)
        {
            throw new IllegalArgumentException("position must be >= 0: " + pos);
        }
        ensureCapacity(pos);
        position = pos;
    }

    public int incPosition(int pos)
    {
        setPosition(position + pos);
        return position;
    }

    public int read(byte[] ioBuffer, int offset, int length)
    {
        checkRead(length);
        // Copies exactly length bytes and returns that count; a stream too short throws in
        // checkRead instead of returning fewer.
        System.arraycopy(buffer, position, ioBuffer, offset, length);
        position += length;
        return length;
    }

    public void reset()
    {
        position = 0;
        length = 0;
    }

    public void clear()
    {
        buffer = new byte[INITIAL_CAPACITY];
        reset();
    }

    public void write(byte[] buffer, int offset, int count)
    {
        int end = prepareWrite(count);
        System.arraycopy(buffer, offset, this.buffer, position, count);
        position = end;
    }

    public void writeInt8(byte value)
    {
        writeBigEndian(value, 1);
    }

    public void writeUInt8(short value)
    {
        writeBigEndian(value, 1);
    }

    public void writeInt16(short value)
    {
        writeBigEndian(value, 2);
    }

    public void writeUInt16(int value)
    {
        writeBigEndian(value, 2);
    }

    /**
     * Signed and unsigned widths share writeBigEndian, which keeps only the low count bytes, so
     * writeInt32(-2) and writeUInt32(0xFFFFFFFEL) both write FF FF FF FE.
     */
    public void writeInt32(long value)
    {
        writeBigEndian(value, 4);
    }

    public void writeUInt32(long value)
    {
        writeBigEndian(value, 4);
    }

    public byte readInt8()
    {
        return (byte) readBigEndian(1);
    }

    public short readUInt8()
    {
        return (short) readBigEndian(1);
    }

    public short readInt16()
    {
        return (short) readBigEndian(2);
    }

    public int readUInt16()
    {
        return (int) readBigEndian(2);
    }

    public int readInt32()
    {
        // readBigEndian gives the unsigned value and the cast restores the sign: FF FF FF FE reads
        // as 4294967294 and casts to -2.
        return (int) readBigEndian(4);
    }

    public long readUInt32()
    {
        return readBigEndian(4);
    }

    public void writeString(String value)
    {
        // Null is written as an empty string, so readString gives back "" rather than null; the
        // limit counts UTF-8 bytes, not characters.
        byte[] bytes = (value == null) ? new byte[0] : value.getBytes(UTF8);
        if (bytes.length > 0xFFFF)
        {
            throw new IllegalArgumentException("string too long: " + bytes.length + " bytes");
        }
        writeUInt16(bytes.length);
        write(bytes, 0, bytes.length);
    }

    public String readString()
    {
        int count = readUInt16();
        // When the text is short, the throw comes after the count was read, so the position has
        // already moved past the two count bytes.
        checkRead(count);
        String value = new String(buffer, position, count, UTF8);
        position += count;
        return value;
    }

    public String toDebugString()
    {
        return "{position=" + position + ", length=" + length + ", capacity=" + buffer.length + ", buffer="
                + WtcString.toHexString(buffer, 0, length, true) + '}';
    }

    @Override
    public String toString()
    {
        return toDebugString();
    }

    private void ensureCapacity(int capacity)
    {
        if (capacity > buffer.length)
        {
            // At least doubles to limit copying: from 64, a need of 70 gives 128 while a need of
            // 200 gives 200; only the first length bytes are copied.
            byte[] grown = new byte[Math.max(capacity, buffer.length * 2)];
            System.arraycopy(buffer, 0, grown, 0, length);
            buffer = grown;
        }
    }

    /** Grows the stream so count bytes fit at the position; returns the position after them. */
    private int prepareWrite(int count)
    {
        int end = position + count;
        if (end > length)
        {
            // Bytes between the old length and the position (setPosition past the end) read as 0.
            setLength(end);
        }
        return end;
    }

    private void checkRead(int count)
    {
        if (count < 0 || position + count > length)
        {
            throw new IndexOutOfBoundsException("read of " + count + " bytes at position " + position
                    + " passes length " + length);
        }
    }

    private void writeBigEndian(long value, int count)
    {
        int end = prepareWrite(count);
        // Fills from the last byte backward, shifting value right each step: writeUInt16(0x1234)
        // at position 0 puts 0x34 at index 1, then 0x12 at index 0, and the position becomes 2.
        for (int i = end - 1; i >= position; i--)
        {
            buffer[i] = (byte) value;
            value >>= 8;
        }
        position = end;
    }

    /** Reads count bytes as an unsigned big-endian number. */
    private long readBigEndian(int count)
    {
        checkRead(count);
        long value = 0;
        for (int i = 0; i < count; i++)
        {
            // Earlier bytes shift left, so 12 34 reads as 0x1234; the 0xFF mask stops a byte such
            // as FE from sign-extending.
            value = (value << 8) | (buffer[position++] & 0xFF);
        }
        return value;
    }
}
