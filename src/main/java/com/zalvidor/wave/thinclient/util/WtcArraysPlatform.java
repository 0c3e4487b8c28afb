package com.zalvidor.wave.thinclient.util;

import java.util.Arrays;

/**
 * Helper class to easily swap implementation of methods that exist
 * in both platforms but have slightly different implementations or APIs.
 */
public class WtcArraysPlatform
{
    public static boolean equals(byte[] a, byte[] b)
    {
        return Arrays.equals(a, b);
    }

    /**
     * Copies length bytes starting at offset into a new array.
     */
    public static byte[] copy(byte[] source, int offset, int length)
    {
        return Arrays.copyOfRange(source, offset, offset + length);
    }

    private WtcArraysPlatform() {}
}
