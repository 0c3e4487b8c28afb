/*
 * Wraps a single java.net.Socket for the client's TCP link. The order of use is connect (which may
 * bind a local address first), then the input and output streams, then shutdown or close. An
 * unresolved host and a connect timeout come out as the client's own exception types; any other
 * IOException passes through unchanged. The Socket is created with the object and never replaced.
 */
package com.zalvidor.wave.thinclient.net;

import com.zalvidor.wave.thinclient.logging.WtcLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * TCP socket over java.net.Socket. A connect timeout is thrown as WtcSocketTimeoutException and an
 * unresolvable host as WtcNetworkUnknownHostException, so the caller moves on to the next server.
 */
public class WtcSocketPlatform implements WtcSocket
{
    private static final String TAG = WtcLog.TAG(WtcSocketPlatform.class);

    private final Socket socket = new Socket();

    public void connect(WtcInetSocketAddressPlatform remoteSocketAddress, int connectTimeout) throws IOException
    {
        connect(remoteSocketAddress, connectTimeout, null);
    }

    /**
     * @param localSocketAddress address to bind to first, or null for any
     */
    public void connect(WtcInetSocketAddressPlatform remoteSocketAddress, int connectTimeout, WtcInetSocketAddressPlatform localSocketAddress) throws IOException
    {
        // Fails before touching the socket when the address name did not resolve, using the host
        // name as the message of the UnknownHostException.
        if (remoteSocketAddress.isUnresolved())
        {
            throw new WtcNetworkExceptionPlatform.WtcNetworkUnknownHostException(remoteSocketAddress,
                    new UnknownHostException(remoteSocketAddress.getHostName()));
        }
        try
        {
            if (localSocketAddress != null)
            {
                // bind must come before connect. When no local address is given, connect picks the
                // local address and port itself.
                socket.bind(localSocketAddress);
            }
            socket.connect(remoteSocketAddress, connectTimeout);
        }
        catch (SocketTimeoutException e)
        {
            WtcLog.warn(TAG, "connect(" + remoteSocketAddress + ", " + connectTimeout + "): " + e);
            // Logged here because the thrown exception carries no message; the log keeps the
            // address and the timeout in milliseconds.
            throw new WtcSocketTimeoutException();
        }
        catch (UnknownHostException e)
        {
            throw new WtcNetworkExceptionPlatform.WtcNetworkUnknownHostException(remoteSocketAddress, e);
        }
    }

    public boolean isConnected()
    {
        // Socket.isConnected stays true after close, so a closed socket has to be excluded
        // explicitly.
        return socket.isConnected() && !socket.isClosed();
    }

    public void close() throws IOException
    {
        socket.close();
    }

    public InputStream getInputStream() throws IOException
    {
        return socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException
    {
        return socket.getOutputStream();
    }

    /**
     * Ends both directions, which wakes a thread blocked reading; errors are only logged.
     */
    public void shutdown()
    {
        try
        {
            // Shutting down a socket that is unconnected or closed would throw, so that case is
            // skipped.
            if (!socket.isClosed() && socket.isConnected())
            {
                socket.shutdownInput();
                socket.shutdownOutput();
            }
        }
        catch (IOException e)
        {
            WtcLog.warn(TAG, "shutdown(): " + e);
        }
    }

    /**
     * @return the connected peer's address, or null before connecting
     */
    public WtcInetSocketAddressPlatform getRemoteAddress()
    {
        InetSocketAddress remote = (InetSocketAddress) socket.getRemoteSocketAddress();
        // getRemoteSocketAddress is null until connected. The result uses the numeric address
        // rather than a host name, so building it needs no lookup.
        return (remote == null) ? null : new WtcInetSocketAddressPlatform(remote.getAddress().getHostAddress(), remote.getPort());
    }

    @Override
    public String toString()
    {
        return socket.toString();
    }
}
