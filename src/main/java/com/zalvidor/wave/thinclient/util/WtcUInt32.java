/*
 * Holds an unsigned 32-bit value in a long, marked unsigned through WtcScalar, built directly or
 * read from a stream; equality uses only the value.
 */
package com.zalvidor.wave.thinclient.util;

/**
 * Unsigned 32-bit integer value.
 */
public class WtcUInt32 extends WtcScalar
{
    public final long value;

    public WtcUInt32(long value)
    {
        super(false);
        this.value = value;
    }

    public WtcUInt32(IWtcMemoryStream inputStream)
    {
        this(inputStream.readUInt32());
    }

    @Override
    public String toString()
    {
        return String.valueOf(value);
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj != null && (obj instanceof WtcUInt32) && value == ((WtcUInt32) obj).value;
    }

    @Override
    public int hashCode()
    {
        // The long sum is narrowed to int, so 4294967295 hashes to 526.
        return (int) (17 * 31 + value);
    }
}
