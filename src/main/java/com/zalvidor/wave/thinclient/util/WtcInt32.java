package com.zalvidor.wave.thinclient.util;

/**
 * Signed 32-bit integer value.
 */
public class WtcInt32 extends WtcScalar
{
    /** Shared instances for the small values that channel ids and flags mostly use. */
    private static final WtcInt32[] CACHE = new WtcInt32[256];

    public final int value;

    public WtcInt32(int value)
    {
        super(true);
        this.value = value;
    }

    /**
     * With useCache set, values 0..255 come from a shared cache (instances are immutable);
     * otherwise a new instance is made.
     */
    public static WtcInt32 valueOf(int value, boolean useCache)
    {
        if (!useCache || value < 0 || value >= CACHE.length)
        {
            return new WtcInt32(value);
        }
        synchronized (CACHE)
        {
            if (CACHE[value] == null)
            {
                CACHE[value] = new WtcInt32(value);
            }
            return CACHE[value];
        }
    }

    @Override
    public String toString()
    {
        return String.valueOf(value);
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj != null && (obj instanceof WtcInt32) && value == ((WtcInt32) obj).value;
    }

    @Override
    public int hashCode()
    {
        return 17 * 31 + value;
    }
}
