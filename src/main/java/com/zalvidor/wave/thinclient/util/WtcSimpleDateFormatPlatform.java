package com.zalvidor.wave.thinclient.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Helper class to easily swap implementation of methods that exist
 * in both platforms but have slightly different implementations or APIs.
 */
public class WtcSimpleDateFormatPlatform extends SimpleDateFormat
{
    private static final long serialVersionUID = 2415942842381883187L;

    public WtcSimpleDateFormatPlatform(String pattern)
    {
        // Locale.US fixes month and day names regardless of the device locale.
        super(pattern,Locale.US);
    }
}
