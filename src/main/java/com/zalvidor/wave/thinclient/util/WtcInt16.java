/*
 * Holds a signed 16-bit value marked signed through WtcScalar, built from an int or read from a
 * stream; equality and hash use only the value.
 */
package com.zalvidor.wave.thinclient.util;

/**
 * Signed 16-bit integer value.
 */
public class WtcInt16 extends WtcScalar
{
    public static final WtcInt16 ZERO = new WtcInt16(0);

    public final short value;

    public WtcInt16(int value)
    {
        super(true);
        // The cast keeps only the low 16 bits, so 40000 becomes -25536.
        this.value = (short) value;
    }

    public WtcInt16(IWtcMemoryStream inputStream)
    {
        this(inputStream.readInt16());
    }

    @Override
    public String toString()
    {
        return String.valueOf(value);
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj != null && (obj instanceof WtcInt16) && value == ((WtcInt16) obj).value;
    }

    @Override
    public int hashCode()
    {
        return 17 * 31 + value;
    }
}
