/*
 * Holds one channel in public fields and moves it to and from a stream, reading and writing in the
 * same order: id, flags, name.
 */
package com.zalvidor.wave.thinclient.protocol.types;

import com.zalvidor.wave.thinclient.util.IWtcMemoryStream;
import com.zalvidor.wave.thinclient.util.WtcString;

/**
 * A channel: 32-bit id, 16-bit flags, then name string.
 */
public class WtcpChannelInfo implements IWtcpReceivable, IWtcpSendable {

	public int id;
	public int flags;
	public String name;

	public WtcpChannelInfo(int id, int flags, String name) {
		this.id = id;
		// Flags are stored as a sign-extended 16-bit value, as a load would give them; 0x8001 is
		// kept as -32767.
		this.flags = (short) flags;
		this.name = name;
	}

	public WtcpChannelInfo(IWtcMemoryStream stream) {
		loadNetworkToHostOrder(stream);
	}

	public void loadNetworkToHostOrder(IWtcMemoryStream stream) {
		id = stream.readInt32();
		flags = stream.readInt16();
		name = stream.readString();
	}

	public void dumpHostToNetworkOrder(IWtcMemoryStream stream) {
		stream.writeInt32(id);
		// The cast drops any bits above 16, which loses nothing only while flags stays in the
		// short range.
		stream.writeInt16((short) flags);
		stream.writeString(name);
	}

	@Override
	public String toString() {
		return "(id=" + id + ", flags=" + flags + ", name=" + WtcString.quote(name) + ')';
	}
}
