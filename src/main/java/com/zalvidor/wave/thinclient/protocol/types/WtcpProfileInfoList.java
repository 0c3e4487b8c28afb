/*
 * Holds WtcpProfileInfo elements, each read and written by the profile's own stream methods, and
 * orders them for WtcpList.sort() by case-insensitive name. The copy constructor and addElements
 * share element objects with the source list.
 */
package com.zalvidor.wave.thinclient.protocol.types;

import com.zalvidor.wave.thinclient.util.IWtcMemoryStream;
import com.zalvidor.wave.thinclient.util.WtcComparatorPlatform;

/**
 * A list of WtcpProfileInfo: a signed 16-bit count, then each profile. Sorted by name, ignoring
 * case.
 */
@SuppressWarnings("serial")
public class WtcpProfileInfoList extends WtcpList implements IWtcpReceivable, IWtcpSendable {

	/**
	 * Names differing only in case compare as equal; a null name throws NullPointerException
	 * during sort().
	 */
	public static final WtcComparatorPlatform COMPARATOR = new WtcComparatorPlatform() {
		public int compare(Object lhs, Object rhs) {
			return ((WtcpProfileInfo) lhs).name.compareToIgnoreCase(((WtcpProfileInfo) rhs).name);
		}
	};

	public WtcpProfileInfoList() {
		super(WtcpProfileInfo.class);
	}

	/**
	 * Copies the elements (not the profiles themselves) of another list.
	 */
	public WtcpProfileInfoList(WtcpProfileInfoList other) {
		this();
		addElements(other);
	}

	public WtcpProfileInfoList(IWtcMemoryStream stream) {
		this();
		loadNetworkToHostOrder(stream);
	}

	/**
	 * Appends after the current elements without clearing; the type check in addElement always
	 * passes, because other holds only WtcpProfileInfo.
	 */
	public void addElements(WtcpProfileInfoList other) {
		for (int i = 0; i < other.size(); i++) {
			addElement(other.elementAt(i));
		}
	}

	@Override
	public WtcComparatorPlatform getComparator() {
		return COMPARATOR;
	}

	public void loadNetworkToHostOrder(IWtcMemoryStream stream) {
		// A zero or negative count reads no profiles.
		short count = stream.readInt16();
		for (int i = 0; i < count; i++) {
			addElement(new WtcpProfileInfo(stream));
		}
	}

	public void dumpHostToNetworkOrder(IWtcMemoryStream stream) {
		// The size is cast to short, so at most 32767 profiles keep a matching count.
		stream.writeInt16((short) size());
		for (int i = 0; i < size(); i++) {
			((WtcpProfileInfo) elementAt(i)).dumpHostToNetworkOrder(stream);
		}
	}
}
