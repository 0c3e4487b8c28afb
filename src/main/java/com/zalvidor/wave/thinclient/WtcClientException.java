/*
 * Checked base for client errors. The unsupported-codec subclass carries the rejected codec number
 * in a public final field.
 */
package com.zalvidor.wave.thinclient;

public class WtcClientException extends Exception
{
    protected WtcClientException()
    {
    }

    /**
     * Unsupported audio codec exception.
     */
    public static class WtcClientUnsupportedCodecException extends WtcClientException
    {
        public final int audioCodec;

        public WtcClientUnsupportedCodecException(int audioCodec)
        {
            this.audioCodec = audioCodec;
        }
    }
}
