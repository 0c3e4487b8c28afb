/*
 * Holds an incoming call offer, read as a 32-bit call id followed by three strings: caller number,
 * caller name, then callee number.
 */
package com.zalvidor.wave.thinclient.protocol.types;

import com.zalvidor.wave.thinclient.util.IWtcMemoryStream;
import com.zalvidor.wave.thinclient.util.WtcString;

public class WtcpCallOffer implements IWtcpReceivable {
	// EXTERNAL PROPERTIES

	public int callId;
	public String fromNumber;
	public String fromName;
	public String toNumber;

	public WtcpCallOffer(IWtcMemoryStream stream) {
		loadNetworkToHostOrder(stream);
	}

	@Override
	public void loadNetworkToHostOrder(IWtcMemoryStream stream) {
		callId					= stream.readInt32();
		fromNumber				= stream.readString();
		fromName				= stream.readString();
		toNumber				= stream.readString();
	}

	@Override
	public String toString() {
		StringBuffer buf		= new StringBuffer();

		// Each string goes through WtcString.quote, and the result has no surrounding braces.
		buf.append("callId=").append(callId);
		buf.append(", fromNumber=").append(WtcString.quote(fromNumber));
		buf.append(", fromName=").append(WtcString.quote(fromName));
		buf.append(", toNumber=").append(WtcString.quote(toNumber));

		return buf.toString();
	}
}
