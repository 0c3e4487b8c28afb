/*
 * Holds call information read in order from one stream: a 32-bit call id, a remote number string,
 * then a WtcpErrorCode.
 */
package com.zalvidor.wave.thinclient.protocol.types;

import com.zalvidor.wave.thinclient.util.IWtcMemoryStream;

public class WtcpCallInfo implements IWtcpReceivable {
	
	public int callId;
	public String remoteNumber;
	public WtcpErrorCode errorCode;
	
	public WtcpCallInfo(IWtcMemoryStream stream) {
		loadNetworkToHostOrder(stream);
	}

	@Override
	public void loadNetworkToHostOrder(IWtcMemoryStream stream) {
		callId					= stream.readInt32();
		remoteNumber			= stream.readString();
		errorCode				= new WtcpErrorCode(stream);
	}

	@Override
	public String toString() {
		StringBuffer buf		= new StringBuffer();

		// Unlike the braced types here, this prints without braces and leaves the remote number
		// unquoted.
		buf.append("callId=").append(callId);
		buf.append(", remoteNumber=").append(remoteNumber);
		buf.append(", errorCode=").append(errorCode);

		return buf.toString();
	}
}
