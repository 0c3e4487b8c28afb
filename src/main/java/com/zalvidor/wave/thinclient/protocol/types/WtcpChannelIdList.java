/*
 * Reads and writes a list of channel ids held as WtcInt32 values. Every add goes through
 * WtcpList's class check, so only WtcInt32 elements get in. Each constructor calls this() first,
 * so the element class is set before anything is added.
 */
package com.zalvidor.wave.thinclient.protocol.types;

import com.zalvidor.wave.thinclient.util.IWtcMemoryStream;
import com.zalvidor.wave.thinclient.util.WtcInt32;

/**
 * A list of channel ids (WtcInt32): a signed 16-bit count, then each id as a 32-bit integer.
 */
@SuppressWarnings("serial")
public class WtcpChannelIdList extends WtcpList implements IWtcpReceivable, IWtcpSendable {

	public WtcpChannelIdList() {
		super(WtcInt32.class);
	}

	public WtcpChannelIdList(int[] channelIds) {
		this();
		if (channelIds != null) {
			for (int i = 0; i < channelIds.length; i++) {
				addElement(WtcInt32.valueOf(channelIds[i], true));
			}
		}
	}

	public WtcpChannelIdList(IWtcMemoryStream stream) {
		this();
		loadNetworkToHostOrder(stream);
	}

	public void addElements(WtcInt32[] channelIds) {
		for (int i = 0; i < channelIds.length; i++) {
			addElement(channelIds[i]);
		}
	}

	public void loadNetworkToHostOrder(IWtcMemoryStream stream) {
		short count = stream.readInt16();
		// A zero or negative count adds nothing, and ids are appended after any the list already
		// holds, since the list is not cleared first.
		for (int i = 0; i < count; i++) {
			addElement(WtcInt32.valueOf(stream.readInt32(), true));
		}
	}

	public void dumpHostToNetworkOrder(IWtcMemoryStream stream) {
		// The size is cast to short, so a list must hold at most 32767 ids for the written count
		// to match the ids that follow.
		stream.writeInt16((short) size());
		for (int i = 0; i < size(); i++) {
			stream.writeInt32(((WtcInt32) elementAt(i)).value);
		}
	}
}
