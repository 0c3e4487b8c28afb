/*
 * Holds a signed 8-bit value marked signed through WtcScalar, built from an int or read from a
 * stream; equality and hash use only the value.
 */
package com.zalvidor.wave.thinclient.util;

/**
 * Signed 8-bit integer value.
 */
public class WtcInt8 extends WtcScalar
{
    public static final WtcInt8 ZERO = new WtcInt8(0);

    public final byte value;

    public WtcInt8(int value)
    {
        super(true);
        // The cast keeps only the low 8 bits, so 200 becomes -56.
        this.value = (byte) value;
    }

    public WtcInt8(IWtcMemoryStream inputStream)
    {
        this(inputStream.readInt8());
    }

    @Override
    public String toString()
    {
        return String.valueOf(value);
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj != null && (obj instanceof WtcInt8) && value == ((WtcInt8) obj).value;
    }

    @Override
    public int hashCode()
    {
        return 17 * 31 + value;
    }
}
