/*
 * Adapts HttpURLConnection to WtcConnection. The constructor opens the connection for the URI,
 * turns off automatic redirects and applies the default connect timeout; every other method passes
 * straight through. Callers set the method and the input and output flags first, then connect or
 * write the body, and only then read the response code, headers and the input or error stream,
 * following HttpURLConnection's order.
 */
package com.zalvidor.wave.thinclient.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

/**
 * HTTP connection over HttpURLConnection. Redirects are not followed here: WtcNet follows them
 * itself through the "location" header.
 */
public class WtcHttpConnectionPlatform extends WtcConnection
{
    protected final HttpURLConnection connection;

    public WtcHttpConnectionPlatform(WtcUri uri) throws IOException
    {
        // openConnection does not contact the server yet; the cast holds for http and https URLs.
        connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        // Without this, a 3xx response would be followed inside HttpURLConnection instead of
        // coming back with its location header.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(getDefaultConnectTimeout());
    }

    @Override
    public void close() throws IOException
    {
        // disconnect releases the underlying connection, so streams obtained earlier stop working.
        connection.disconnect();
    }

    @Override
    public InputStream openInputStream() throws IOException
    {
        return connection.getInputStream();
    }

    @Override
    public void setConnectTimeout(int connectTimeout) throws IllegalArgumentException
    {
        connection.setConnectTimeout(connectTimeout);
    }

    /**
     * Must be set before the request is sent; HttpURLConnection refuses a change once connected.
     */
    public void setRequestMethod(String method) throws ProtocolException
    {
        connection.setRequestMethod(method);
    }

    public void setDoOutput(boolean doOutput)
    {
        connection.setDoOutput(doOutput);
    }

    public void setDoInput(boolean doInput)
    {
        connection.setDoInput(doInput);
    }

    public OutputStream getOutputStream() throws IOException
    {
        return connection.getOutputStream();
    }

    public void connect() throws IOException
    {
        connection.connect();
    }

    /**
     * @return the body of an error response, or null when there is none
     */
    public InputStream getErrorStream()
    {
        return connection.getErrorStream();
    }

    public int getResponseCode() throws IOException
    {
        // Sends the request if that has not happened yet. Returns -1 when no valid status line can
        // be read.
        return connection.getResponseCode();
    }

    public String getHeaderField(String name)
    {
        return connection.getHeaderField(name);
    }
}
