package com.zalvidor.wave.thinclient.net;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base for HTTP and HTTPS connections. open picks the implementation from the URI scheme.
 */
public abstract class WtcConnection {
    /**
     * Opens a connection to the resource identified by uri.
     *
     * @param	uri the URI to open a connection to.
     *
     * @return	a <code>WtcConnection</code> instance to the URI.
     *
     * @exception	IOException	if an I/O error occurs while creating the
     *							connection.
     * @exception IllegalArgumentException if uri scheme is unknown
     *
     */
    public static WtcConnection open(WtcUri uri) throws IOException {
        final String scheme = uri.getScheme();
        // The scheme match ignores case. Any other scheme, including null, throws
        // IllegalArgumentException.
        if( "https".equalsIgnoreCase(scheme) ){
            return new WtcHttpsConnectionPlatform(uri);
        }
        else if( "http".equalsIgnoreCase(scheme) ){
            return new WtcHttpConnectionPlatform(uri);
        }
        else{
            throw new IllegalArgumentException("uriLocator scheme must be either http, https");
        }
    }

    /**
     * Closes this WtcConnection.
     *
     * @exception	IOException	if an I/O error occurs while closing the WtcConnection.
     */
    public abstract void close () throws IOException;

    /**
     * Converts the WtcConnection to an InputStream from which the resource expressed by this WtcConnection may be read.
     *
     * @return	the InputStream from which the resource expressed by this WtcConnection may be read.
     *
     * @exception	IOException	if an I/O error occurs while opening InputStream.
     */
    public abstract InputStream openInputStream () throws IOException;

    public abstract void setConnectTimeout(int connectTimeout) throws IllegalArgumentException;

    /**
     * Process-wide value in milliseconds: 15 * 1000 = 15000 ms.
     */
    private static int sDefaultConnectTimeout = 15 * 1000; // 15000 milliseconds=15 seconds=0:15

    public static int getDefaultConnectTimeout(){
        return sDefaultConnectTimeout;
    }
    /**
     * Stored as given, with no range check.
     */
    public static void setDefaultConnectTimeout(int timeout){
        sDefaultConnectTimeout = timeout;
    }
}
