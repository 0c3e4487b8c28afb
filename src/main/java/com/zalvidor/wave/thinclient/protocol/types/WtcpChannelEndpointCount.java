/*
 * Holds per-channel counts, read in order as a 32-bit channel id, a 16-bit endpoint count and a
 * 16-bit speaking count.
 */
package com.zalvidor.wave.thinclient.protocol.types;

import com.zalvidor.wave.thinclient.util.IWtcMemoryStream;

public class WtcpChannelEndpointCount implements IWtcpReceivable {

    public int channelId;
    public short endpointCount;
    public short speakingCount;

    public WtcpChannelEndpointCount(IWtcMemoryStream stream) {
        loadNetworkToHostOrder(stream);
    }

    @Override
    public void loadNetworkToHostOrder(IWtcMemoryStream stream) {
        channelId = stream.readInt32();
        endpointCount = stream.readInt16();
        speakingCount = stream.readInt16();
    }

}
