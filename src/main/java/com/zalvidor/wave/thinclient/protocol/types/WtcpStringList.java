/*
 * Moves a list of strings to and from a stream. Each add is checked by WtcpList, so only String
 * elements are kept.
 */
package com.zalvidor.wave.thinclient.protocol.types;

import com.zalvidor.wave.thinclient.util.IWtcMemoryStream;

/**
 * A list of strings: a signed 16-bit count, then each string.
 */
@SuppressWarnings("serial")
public class WtcpStringList extends WtcpList implements IWtcpReceivable, IWtcpSendable {

	public WtcpStringList() {
		super(String.class);
	}

	/**
	 * A null array gives an empty list, but a null entry makes addElement throw
	 * IllegalArgumentException, because isInstance(null) is false.
	 */
	public WtcpStringList(String[] strings) {
		this();
		if (strings != null) {
			for (int i = 0; i < strings.length; i++) {
				addElement(strings[i]);
			}
		}
	}

	public WtcpStringList(IWtcMemoryStream stream) {
		this();
		loadNetworkToHostOrder(stream);
	}

	public void loadNetworkToHostOrder(IWtcMemoryStream stream) {
		short count = stream.readInt16();
		for (int i = 0; i < count; i++) {
			addElement(stream.readString());
		}
	}

	public void dumpHostToNetworkOrder(IWtcMemoryStream stream) {
		stream.writeInt16((short) size());
		for (int i = 0; i < size(); i++) {
			// At most 32767 strings can be written with a matching short count.
			stream.writeString((String) elementAt(i));
		}
	}
}
