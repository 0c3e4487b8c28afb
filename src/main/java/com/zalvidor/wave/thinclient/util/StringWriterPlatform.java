package com.zalvidor.wave.thinclient.util;

import java.io.StringWriter;

/**
 * Helper class to easily swap implementation of methods that exist
 * in both platforms but have slightly different implementations or APIs.
 */
public class StringWriterPlatform extends StringWriter
{
    // No members or overrides.
}
