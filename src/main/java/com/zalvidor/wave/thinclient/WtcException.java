package com.zalvidor.wave.thinclient;

/**
 * Base of thin client errors that name their source (usually the method that failed) and may wrap
 * the exception that caused them.
 */
public class WtcException extends Exception
{
    private static final long serialVersionUID = 1L;

    public final String source;
    public final Exception innerException;

    public WtcException(String source, String message)
    {
        this(source, message, null);
    }

    public WtcException(String source, Exception innerException)
    {
        this(source, null, innerException);
    }

    public WtcException(String source, String message, Exception innerException)
    {
        // The message reads "source: message", or "source: inner exception" when there is no message.
        super(source + ": " + ((message != null) ? message : String.valueOf(innerException)), innerException);
        this.source = source;
        this.innerException = innerException;
    }
}
