package com.zalvidor.wave.thinclient.util;

/**
 * Common base for scalar typed extended from platform::object prefixed with wtc by convention.
 */
public class WtcScalar
{
    /** Value indicating if the value is signed. */
    public final boolean signed;

    public WtcScalar(boolean signed)
    {
        // Subclasses pass true for signed types, false for WtcUInt16 and WtcUInt32.
        this.signed = signed;
    }
}
