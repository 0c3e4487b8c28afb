/*
 * Implemented by types that write their fields into a stream.
 */
package com.zalvidor.wave.thinclient.protocol.types;

import com.zalvidor.wave.thinclient.util.IWtcMemoryStream;

public interface IWtcpSendable {

	public void dumpHostToNetworkOrder(IWtcMemoryStream stream);
}
