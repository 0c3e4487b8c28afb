package com.zalvidor.wave.thinclient;

/**
 * Passed as the reason of a disconnect event that the app raises itself rather than the network;
 * the error handler shows nothing for it.
 */
public class WtcFakeDisconnectException extends Exception
{
    private static final long serialVersionUID = 1L;

    public WtcFakeDisconnectException()
    {
    }
}
