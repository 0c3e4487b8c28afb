/*
 * Holds WtcpChannelInfo elements, each read and written by the channel's own stream methods, and
 * orders them for WtcpList.sort() through getComparator. A load appends to whatever the list
 * already holds.
 */
package com.zalvidor.wave.thinclient.protocol.types;

import com.zalvidor.wave.thinclient.util.IWtcMemoryStream;
import com.zalvidor.wave.thinclient.util.WtcComparatorPlatform;

/**
 * A list of WtcpChannelInfo: a signed 16-bit count, then each channel. Sorted by name, ignoring
 * case.
 */
@SuppressWarnings("serial")
public class WtcpChannelInfoList extends WtcpList implements IWtcpReceivable, IWtcpSendable {

	/**
	 * Compares names only, so channels whose names differ just in case sort as equal; a null name
	 * on either side throws NullPointerException.
	 */
	public static final WtcComparatorPlatform COMPARATOR = new WtcComparatorPlatform() {
		public int compare(Object lhs, Object rhs) {
			return ((WtcpChannelInfo) lhs).name.compareToIgnoreCase(((WtcpChannelInfo) rhs).name);
		}
	};

	public WtcpChannelInfoList() {
		super(WtcpChannelInfo.class);
	}

	/**
	 * Copies the elements (not the channels themselves) of another list.
	 */
	public WtcpChannelInfoList(WtcpChannelInfoList other) {
		this();
		for (int i = 0; i < other.size(); i++) {
			addElement(other.elementAt(i));
		}
	}

	public WtcpChannelInfoList(IWtcMemoryStream stream) {
		this();
		loadNetworkToHostOrder(stream);
	}

	@Override
	public WtcComparatorPlatform getComparator() {
		return COMPARATOR;
	}

	public void loadNetworkToHostOrder(IWtcMemoryStream stream) {
		// A zero or negative count reads no channels.
		short count = stream.readInt16();
		for (int i = 0; i < count; i++) {
			addElement(new WtcpChannelInfo(stream));
		}
	}

	public void dumpHostToNetworkOrder(IWtcMemoryStream stream) {
		// The size is cast to short, so at most 32767 channels can be written with a count that
		// matches.
		stream.writeInt16((short) size());
		for (int i = 0; i < size(); i++) {
			((WtcpChannelInfo) elementAt(i)).dumpHostToNetworkOrder(stream);
		}
	}
}
