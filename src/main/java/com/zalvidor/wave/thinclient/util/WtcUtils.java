package com.zalvidor.wave.thinclient.util;

/**
 * Utility class.
 */
public class WtcUtils
{
}
