/*
 * Holds DTMF digits for a call, read as a 32-bit call id followed by a digit string. toString
 * prints the call id and the quoted digits inside braces.
 */
package com.zalvidor.wave.thinclient.protocol.types;

import com.zalvidor.wave.thinclient.util.IWtcMemoryStream;
import com.zalvidor.wave.thinclient.util.WtcString;

public class WtcpCallDtmf implements IWtcpReceivable {

	public int callId;
	public String digits;

	public WtcpCallDtmf(IWtcMemoryStream stream) {
		loadNetworkToHostOrder(stream);
	}

	@Override
	public void loadNetworkToHostOrder(IWtcMemoryStream stream) {
		callId					= stream.readInt32();
		digits					= stream.readString();
	}

	@Override
	public String toString() {
		StringBuffer buf		= new StringBuffer();

		buf.append('{');
		buf.append("callId=").append(callId);
		buf.append(", digits=").append(WtcString.quote(digits));
		buf.append('}');

		return buf.toString();
	}
}
