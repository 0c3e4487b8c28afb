package com.zalvidor.wave.thinclient.util;

/**
 * Unsigned 8-bit integer value.
 */
public class WtcUInt8 extends WtcScalar
{
    public final short value;

    public WtcUInt8(int value)
    {
        super(false);
        // Keeps the low 8 bits, e.g. -1 becomes 255.
        this.value = (short) (value & 0xFF);
    }

    @Override
    public String toString()
    {
        return String.valueOf(value);
    }
}
