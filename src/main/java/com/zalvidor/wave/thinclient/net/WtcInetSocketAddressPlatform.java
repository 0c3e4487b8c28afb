/*
 * Socket address whose text form is "ip:port" once the host is resolved, or "hostname:port"
 * otherwise.
 */
package com.zalvidor.wave.thinclient.net;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public class WtcInetSocketAddressPlatform extends InetSocketAddress {
	private static final long serialVersionUID = -2330711109608212020L;

	public WtcInetSocketAddressPlatform(String host, int port) {
        super(host, port);
    }

    @Override
    public String toString() {
        // getAddress is null when the host could not be resolved, so the name is printed instead.
        final InetAddress address = getAddress();
        if( address != null ) {
            return new StringBuffer(address.getHostAddress())
                .append(':')
                .append(getPort())
                .toString();
        } else {
            return new StringBuffer(getHostName())
                .append(':')
                .append(getPort())
                .toString();
        }
    }
}
