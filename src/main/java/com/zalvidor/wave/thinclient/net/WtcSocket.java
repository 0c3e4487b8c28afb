/*
 * Contract for a client socket: connect to a remote address within a timeout, optionally from a
 * local address, expose its streams, report the remote address, and close or shut down.
 */
package com.zalvidor.wave.thinclient.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface WtcSocket {
	public void connect(WtcInetSocketAddressPlatform remoteSocketAddress, int connectTimeout, WtcInetSocketAddressPlatform localSocketAddress) throws IOException;
	public boolean isConnected();
	public void close() throws IOException;
	public InputStream getInputStream() throws IOException;
	public OutputStream getOutputStream() throws IOException;
	public void connect(WtcInetSocketAddressPlatform remoteSocketAddress, int connectTimeout) throws IOException;
	public void shutdown();
	public WtcInetSocketAddressPlatform getRemoteAddress();
}
