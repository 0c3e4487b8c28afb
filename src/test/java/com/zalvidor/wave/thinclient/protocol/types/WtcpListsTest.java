/*
 * Writes a channel-id list, a string list and a key-value list back to back into one memory
 * stream. It then rewinds to position 0 and reads them in the same order, checking that each read
 * list equals its source and that reading stopped exactly where writing ended.
 */
package com.zalvidor.wave.thinclient.protocol.types;

import static org.junit.Assert.assertEquals;

import com.zalvidor.wave.thinclient.util.IWtcMemoryStream;
import com.zalvidor.wave.thinclient.util.WtcMemoryStream;

import org.junit.Test;

public class WtcpListsTest {

	@Test
	public void listsTheClientSendsReadBackEqual() {
		WtcpChannelIdList channelIds = new WtcpChannelIdList(new int[] { 1, 70000, -5 });
		WtcpStringList strings = new WtcpStringList(new String[] { "*", "", "LOC" });
		WtcpKeyValueList keyValues = new WtcpKeyValueList();
		keyValues.put("D", "p");
		keyValues.put("LOC", "1.5,2.5");

		IWtcMemoryStream stream = new WtcMemoryStream();
		channelIds.dumpHostToNetworkOrder(stream);
		strings.dumpHostToNetworkOrder(stream);
		keyValues.dumpHostToNetworkOrder(stream);
		int written = stream.getLength();
		stream.setPosition(0);

		assertEquals(channelIds, new WtcpChannelIdList(stream));
		assertEquals(strings, new WtcpStringList(stream));
		assertEquals(keyValues, new WtcpKeyValueList(stream));
		// Each reading constructor must consume exactly its own bytes, or the next list would
		// start at the wrong offset and the stream would not end here.
		assertEquals(written, stream.getPosition());
	}
}
