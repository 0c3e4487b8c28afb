/*
 * Holds the answer to a call, read as a 32-bit call id followed by an error code that
 * WtcpErrorCode parses from the same stream. toString prints both inside braces.
 */
package com.zalvidor.wave.thinclient.protocol.types;

import com.zalvidor.wave.thinclient.util.IWtcMemoryStream;

public class WtcpCallAnswer implements IWtcpReceivable {
	
	public int callId;
	public WtcpErrorCode errorCode;
	
	public WtcpCallAnswer(IWtcMemoryStream stream) {
		loadNetworkToHostOrder(stream);
	}

	@Override
	public void loadNetworkToHostOrder(IWtcMemoryStream stream) {
		callId					= stream.readInt32();
		errorCode				= new WtcpErrorCode(stream);
	}
	
	@Override
	public String toString() {
		StringBuffer buf		= new StringBuffer();
		
		buf.append('{');
		buf.append("callId=").append(callId);
		buf.append(", errorCode=").append(errorCode);
		buf.append('}');
		
		return buf.toString();
	}
}
