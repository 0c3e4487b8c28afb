/*
 * Base class for tracking endpoints on channels. It holds the client and one lock object shared
 * with subclasses. The public lookups take that lock and then call the subclass's
 * getEndpointsByChannelId. The lock is reentrant, so a subclass that locks it again does not
 * deadlock. onChannelsAndEndpointsReady builds the list of endpoint properties to request and
 * sends it to the server through the client. Whether that list has a second LOC entry depends on
 * the last setIsMapEnabled call.
 */
package com.zalvidor.wave.thinclient;

import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.protocol.headers.WtcpControlHeader;
import com.zalvidor.wave.thinclient.protocol.types.WtcpChannelActivity;
import com.zalvidor.wave.thinclient.protocol.types.WtcpEndpointInfoList;
import com.zalvidor.wave.thinclient.protocol.types.WtcpEndpointProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

public abstract class WtcClientEndpointManager
{
    private static final String TAG = WtcLog.TAG(WtcClientEndpointManager.class);
    protected final WtcClient mClient;
    /**
     * A subclass that changes its endpoint tables must hold this same object, or the lookups here
     * can see a half-applied change.
     */
    protected final Object mSyncObject;

    // Indicates if Map is enabled for current mode
    private boolean mIsMapEnabled;

    public WtcClientEndpointManager(WtcClient client)
    {
        mClient = client;
        mSyncObject = new Object();
    }

    public final Enumeration<WtcClientEndpoint> getEndpoints(Integer channelId)
    {
        Enumeration<WtcClientEndpoint> channelEndpoints;

        synchronized (mSyncObject)
        {
            channelEndpoints = getEndpointsByChannelId(channelId);
        }

        return channelEndpoints;
    }

    protected abstract Enumeration<WtcClientEndpoint> getEndpointsByChannelId(Integer channelId);

    /**
     * Scans the channel's endpoints in order and returns the first whose alias equals callAlias,
     * or null. A null callAlias never matches, because equals(null) is false.
     */
    public WtcClientEndpoint getEndpointInChannelWithCallAlias(int channelId, String callAlias)
    {
        WtcClientEndpoint foundEndpoint = null;

        synchronized (mSyncObject)
        {
            Enumeration<WtcClientEndpoint> endpointsInChannel = getEndpointsByChannelId(channelId);
            // Works on a list copy, so the scan does not walk the subclass's live collection.
            ArrayList<WtcClientEndpoint> allEndpoints = new ArrayList<>(
                    Collections.list(endpointsInChannel));

            for (WtcClientEndpoint endpoint : allEndpoints)
            {
                String endpointCallAlias = endpoint.getPropertyCallAlias();
                if (endpointCallAlias != null && endpointCallAlias.equals(callAlias))
                {
                    foundEndpoint = endpoint;
                    break;
                }
            }
        }

        return (foundEndpoint);
    }

    /**
     * Call setIsMapEnabled before this method, because the filter is read from the flag at the
     * moment it is built. The same string that was sent to the server is returned.
     */
    public String onChannelsAndEndpointsReady()
    {
        String endpointsFilter = getEndpointFilter();

        // set the filter on the server
        mClient.endpointPropertyFilterSet(endpointsFilter);

        return endpointsFilter;
    }

    // Handles activity messages from the server
    public abstract void onChannelActivity(WtcpChannelActivity channelActivity);

    public abstract WtcClientEndpoint getEndpointByEndpointId(String endpointId);

    public abstract WtcClientEndpoint getEndpointByCallAlias(String callAlias);

    public abstract boolean isEndpointOnChannel(String endpointId, int channelId);

    // Handles endpoint property messages from the server
    public abstract void onEndpointProperties(WtcClient client, WtcClientListener listener,
                                     WtcpControlHeader controlHeader, WtcpEndpointProperties endpointProperties);

    // Handles endpoint look-up messages from the server
    public abstract void onEndpointLookup(WtcClient client, WtcpControlHeader controlHeader, int channelId,
                                 WtcpEndpointInfoList endpoints);

    public void setIsMapEnabled(boolean isMapEnabled)
    {
        mIsMapEnabled = isMapEnabled;
    }

    /**
     * With the map disabled this yields "%EP_SPC_ID;UN;N;CallAlias;D;LOC". With it enabled, ";LOC"
     * is appended a second time.
     */
    private String getEndpointFilter()
    {
        StringBuilder endpointPropertyFilter = new StringBuilder();
        endpointPropertyFilter.append("%EP_SPC_ID");                // Endpoint SPC ID
        endpointPropertyFilter.append(';').append("UN");            // User Name
        endpointPropertyFilter.append(';').append("N");             // Display name
        endpointPropertyFilter.append(';').append("CallAlias");     // Alias(es)
        endpointPropertyFilter.append(';').append("D");             // Department
        endpointPropertyFilter.append(';').append("LOC");           // Location plug-in
        if (mIsMapEnabled)
        {
            // Additional Location plug-in to fetch map graphics
            endpointPropertyFilter.append(';').append("LOC");
        }

        return endpointPropertyFilter.toString();
    }
}
