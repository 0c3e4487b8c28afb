/*
 * Holds a channel activity report. It is read as a 32-bit channel id, a 16-bit flags word and a
 * 16-bit endpoint count, then an endpoint list that WtcpEndpointInfoList reads from the rest of
 * the same stream.
 */
package com.zalvidor.wave.thinclient.protocol.types;

import com.zalvidor.wave.thinclient.util.IWtcMemoryStream;

public class WtcpChannelActivity implements IWtcpReceivable {

    public int channelId;
    public int channelFlags;
    public short endpointCount;
    public WtcpEndpointInfoList activityEndpoints;

    // an endpoint info list follows the header fields

    public WtcpChannelActivity(IWtcMemoryStream stream) {
        loadNetworkToHostOrder(stream);
    }

    @Override
    public void loadNetworkToHostOrder(IWtcMemoryStream stream) {
        channelId = stream.readInt32();
        channelFlags = stream.readInt16();
        // The count is stored as read. It is not passed to the list constructor, which parses the
        // endpoints on its own.
        endpointCount = stream.readInt16();
        activityEndpoints = new WtcpEndpointInfoList(stream);
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();

        buf.append("{");
        buf.append("channelId=").append(channelId);
        buf.append(",");
        buf.append("channelFlags=").append(channelFlags);
        buf.append(",");
        buf.append("endpointCount=").append(endpointCount);
        buf.append(",");
        buf.append("activityEndpoints=").append(activityEndpoints);
        buf.append("}");

        return buf.toString();
    }

}
