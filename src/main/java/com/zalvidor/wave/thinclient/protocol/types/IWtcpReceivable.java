/*
 * Implemented by types that fill their fields by reading a stream.
 */
package com.zalvidor.wave.thinclient.protocol.types;

import com.zalvidor.wave.thinclient.util.IWtcMemoryStream;

public interface IWtcpReceivable {

	public void loadNetworkToHostOrder(IWtcMemoryStream stream);
}
