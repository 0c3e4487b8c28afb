package com.zalvidor.wave.thinclient.util;

/**
 * Helper class to easily swap implementation of methods that exist
 * in both platforms but have slightly different implementations or APIs.
 */
public class IntegerPlatform
{
    public static Integer valueOf(int value)
    {
        // Autoboxing; the private constructor keeps this class static-only.
        return value;
    }

    private IntegerPlatform() {}
}
