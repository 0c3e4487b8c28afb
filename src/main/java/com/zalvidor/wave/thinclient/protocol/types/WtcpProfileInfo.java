/*
 * Holds one profile in two public string fields and moves them to and from a stream in a fixed
 * order.
 */
package com.zalvidor.wave.thinclient.protocol.types;

import com.zalvidor.wave.thinclient.util.IWtcMemoryStream;
import com.zalvidor.wave.thinclient.util.WtcString;

/**
 * A user profile: id string, then name string.
 */
public class WtcpProfileInfo implements IWtcpReceivable, IWtcpSendable {

	public String id;
	public String name;

	public WtcpProfileInfo(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public WtcpProfileInfo(IWtcMemoryStream stream) {
		loadNetworkToHostOrder(stream);
	}

	public void loadNetworkToHostOrder(IWtcMemoryStream stream) {
		// Reads id before name, the same order dumpHostToNetworkOrder writes; changing either side
		// alone would swap the two fields on a round trip.
		id = stream.readString();
		name = stream.readString();
	}

	public void dumpHostToNetworkOrder(IWtcMemoryStream stream) {
		stream.writeString(id);
		stream.writeString(name);
	}

	@Override
	public String toString() {
		return "(id=" + WtcString.quote(id) + ", name=" + WtcString.quote(name) + ')';
	}
}
