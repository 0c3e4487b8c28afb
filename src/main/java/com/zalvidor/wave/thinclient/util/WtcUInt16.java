/*
 * Holds an unsigned 16-bit value in an int, marked unsigned through WtcScalar, built directly or
 * read from a stream; equality and hash use only the value.
 */
package com.zalvidor.wave.thinclient.util;

/**
 * Unsigned 16-bit integer value.
 */
public class WtcUInt16 extends WtcScalar
{
    public final int value;

    public WtcUInt16(int value)
    {
        super(false);
        // Stored as passed, with no cast or range check.
        this.value = value;
    }

    public WtcUInt16(IWtcMemoryStream inputStream)
    {
        this(inputStream.readUInt16());
    }

    @Override
    public String toString()
    {
        return String.valueOf(value);
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj != null && (obj instanceof WtcUInt16) && value == ((WtcUInt16) obj).value;
    }

    @Override
    public int hashCode()
    {
        return 17 * 31 + value;
    }
}
