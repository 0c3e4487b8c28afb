/*
 * Holds a progress update for a call, read as a 32-bit call id and an 8-bit progress value.
 * toString names the progress through WtcpCallProgressState.
 */
package com.zalvidor.wave.thinclient.protocol.types;

import com.zalvidor.wave.thinclient.protocol.WtcpConstants;
import com.zalvidor.wave.thinclient.util.IWtcMemoryStream;

public class WtcpCallProgress implements IWtcpReceivable {

	public int callId;
	public int progress;

	public WtcpCallProgress(IWtcMemoryStream stream) {
		loadNetworkToHostOrder(stream);
	}

	@Override
	public void loadNetworkToHostOrder(IWtcMemoryStream stream) {
		callId = stream.readInt32();
		progress = stream.readInt8();
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();

		buf.append('{');
		buf.append("callId=").append(callId);
		buf.append(", progress=").append(WtcpConstants.WtcpCallProgressState.toString(progress));
		buf.append('}');

		return buf.toString();
	}

	@Override
	public boolean equals(Object other) {
		if ( other instanceof WtcpCallProgress ) {
			WtcpCallProgress o = (WtcpCallProgress) other;
			// Two updates are equal only when both the call id and the progress match. Any other
			// type, including null, fails the instanceof check and gives false.
			return ((o.callId==callId)&&(o.progress==progress));
		}
		else {
			return false;
		}
	}

}
