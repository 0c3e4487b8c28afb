/*
 * Holds WtcpEndpointInfo elements for the wire and for sorting. getComparator hands
 * WtcpList.sort() the comparator that WtcpEndpointInfo defines, and each constructor sets the
 * element class through this() before filling the list.
 */
package com.zalvidor.wave.thinclient.protocol.types;

import com.zalvidor.wave.thinclient.util.IWtcMemoryStream;
import com.zalvidor.wave.thinclient.util.WtcComparatorPlatform;

import java.util.Enumeration;

/**
 * A list of WtcpEndpointInfo: a signed 16-bit count, then each endpoint (id, 32-bit flags,
 * display name). Sorted by display name.
 */
@SuppressWarnings("serial")
public class WtcpEndpointInfoList extends WtcpList implements IWtcpReceivable, IWtcpSendable {

	public WtcpEndpointInfoList() {
		super(WtcpEndpointInfo.class);
	}

	public WtcpEndpointInfoList(IWtcMemoryStream stream) {
		this();
		loadNetworkToHostOrder(stream);
	}

	/**
	 * Drains the enumeration into the list; an element that is not a WtcpEndpointInfo makes
	 * addElement throw IllegalArgumentException.
	 */
	public WtcpEndpointInfoList(Enumeration endpointInfos) {
		this();
		while (endpointInfos.hasMoreElements()) {
			addElement(endpointInfos.nextElement());
		}
	}

	@Override
	public WtcComparatorPlatform getComparator() {
		return WtcpEndpointInfo.COMPARATOR;
	}

	public void loadNetworkToHostOrder(IWtcMemoryStream stream) {
		short count = stream.readInt16();
		for (int i = 0; i < count; i++) {
			addElement(new WtcpEndpointInfo(stream));
		}
	}

	/**
	 * The fields are written here in the order id, flags, display name, which must stay the order
	 * the WtcpEndpointInfo stream constructor reads for a list to load back.
	 */
	public void dumpHostToNetworkOrder(IWtcMemoryStream stream) {
		stream.writeInt16((short) size());
		for (int i = 0; i < size(); i++) {
			WtcpEndpointInfo endpointInfo = (WtcpEndpointInfo) elementAt(i);
			stream.writeString(endpointInfo.getId());
			stream.writeInt32(endpointInfo.getFlags());
			stream.writeString(endpointInfo.getDisplayName());
		}
	}
}
