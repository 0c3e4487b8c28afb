package com.zalvidor.wave.thinclient.util;

import com.zalvidor.wave.thinclient.logging.WtcLogPlatform;

/**
 * Helper class to easily swap implementation of methods that exist
 * in both platforms but have slightly different implementations or APIs.
 */
public class WtcThrowablePlatform
{
    /**
     * A null throwable gives an empty string.
     */
    public static String toStackTraceString(Throwable throwable)
    {
        return WtcLogPlatform.getStackTraceString(null, throwable);
    }

    private WtcThrowablePlatform() {}
}
