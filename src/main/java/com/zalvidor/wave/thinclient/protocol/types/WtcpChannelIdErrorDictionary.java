package com.zalvidor.wave.thinclient.protocol.types;

import com.zalvidor.wave.thinclient.util.IWtcMemoryStream;
import com.zalvidor.wave.thinclient.util.WtcInt32;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Channel id to error code: a signed 16-bit count, then for each entry a 32-bit channel id and
 * an error code (8-bit, plus an 8-bit sub-code when the code is 32).
 */
@SuppressWarnings("serial")
public class WtcpChannelIdErrorDictionary extends Hashtable<WtcInt32, WtcpErrorCode> implements IWtcpReceivable, IWtcpSendable {

	public WtcpChannelIdErrorDictionary() {
	}

	public WtcpChannelIdErrorDictionary(IWtcMemoryStream stream) {
		loadNetworkToHostOrder(stream);
	}

	public void loadNetworkToHostOrder(IWtcMemoryStream stream) {
		short count = stream.readInt16();
		for (int i = 0; i < count; i++) {
			WtcInt32 channelId = WtcInt32.valueOf(stream.readInt32(), true);
			put(channelId, new WtcpErrorCode(stream));
		}
	}

	public synchronized void dumpHostToNetworkOrder(IWtcMemoryStream stream) {
		stream.writeInt16((short) size());
		for (Enumeration<WtcInt32> keys = keys(); keys.hasMoreElements();) {
			WtcInt32 channelId = keys.nextElement();
			WtcpErrorCode errorCode = get(channelId);
			stream.writeInt32(channelId.value);
			stream.writeInt8((byte) errorCode.getErrorCode());
			if (errorCode.getErrorCode() == 32) {
				stream.writeInt8((byte) errorCode.getSubErrorCode());
			}
		}
	}
}
