/*
 * Holds a call hangup as a call id and an error code. They are either passed in or read from a
 * stream as a 32-bit id followed by a WtcpErrorCode parsed from the same stream.
 */
package com.zalvidor.wave.thinclient.protocol.types;

import com.zalvidor.wave.thinclient.util.IWtcMemoryStream;

public class WtcpCallHangup implements IWtcpReceivable {
	
	public int callId;
	public WtcpErrorCode errorCode;

	public WtcpCallHangup(int theCallId, WtcpErrorCode theErrorCode) {
		// Keeps a reference to the given error code object; nothing is copied.
		callId = theCallId;
		errorCode = theErrorCode;
	}

	public WtcpCallHangup(IWtcMemoryStream stream) {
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
