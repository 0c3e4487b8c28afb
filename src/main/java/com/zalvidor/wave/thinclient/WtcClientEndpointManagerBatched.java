package com.zalvidor.wave.thinclient;

import android.util.SparseArray;

import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.protocol.WtcpConstants;
import com.zalvidor.wave.thinclient.protocol.headers.WtcpControlHeader;
import com.zalvidor.wave.thinclient.protocol.types.WtcpChannelActivity;
import com.zalvidor.wave.thinclient.protocol.types.WtcpEndpointInfo;
import com.zalvidor.wave.thinclient.protocol.types.WtcpEndpointInfoList;
import com.zalvidor.wave.thinclient.protocol.types.WtcpEndpointProperties;
import com.zalvidor.wave.thinclient.protocol.types.WtcpKeyValueList;
import com.zalvidor.wave.thinclient.util.WtcString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps endpoints per channel id in mEndpoints; property updates for ids on no channel wait in
 * mUnknownData until that id joins a channel, where they are merged in.
 */
public class WtcClientEndpointManagerBatched extends WtcClientEndpointManager
{
    private static final String TAG = WtcLog.TAG(WtcClientEndpointManagerBatched.class);
    // Map for presence endpoints with key value pairs
    private final Map<String, WtcClientEndpoint> mUnknownData = new ConcurrentHashMap<>();

    // Map containing channel id of channel in which presence endpoint exists and array of presence endpoints
    private volatile SparseArray<ArrayList<WtcClientEndpoint>> mEndpoints;

    public WtcClientEndpointManagerBatched(WtcClient client)
    {
        super(client);
        // Channel lists are created only by onChannelActivity; addEndpoint drops endpoints for
        // channels that have no list.
        mEndpoints = new SparseArray<>();
    }

    /**
     * Channels are searched first, matching channel id or EP_SPC_ID; then unknown data by channel
     * id. Returns null if neither holds the id.
     */
    public WtcClientEndpoint getEndpointByEndpointId(String endpointId)
    {
        WtcClientEndpoint maybeAnEndpoint = endpointFromEndpointChannelId(endpointId);
        if (maybeAnEndpoint == null)
        {
            maybeAnEndpoint = unknownDataById(endpointId);
        }

        return maybeAnEndpoint;
    }

    /**
     * Two passes: channel endpoints by call alias under mSyncObject, then unknown-data endpoints
     * by phone number. A null or empty alias skips the first pass, and a null alias matches
     * nothing in the second.
     */
    public WtcClientEndpoint getEndpointByCallAlias(String callAlias)
    {
        WtcClientEndpoint foundEndpoint = null;
        if (!WtcString.isNullOrEmpty(callAlias))
        {
            synchronized (mSyncObject)
            {
                // First, attempt to find the endpoint among the property-filtered endpoints
                for (int i = 0; i < mEndpoints.size(); i++)
                {
                    int channelId = mEndpoints.keyAt(i);
                    ArrayList<WtcClientEndpoint> channelEndpoints = mEndpoints.get(channelId);
                    for (WtcClientEndpoint endpoint : channelEndpoints)
                    {
                        String endpointCallAlias = endpoint.getPropertyCallAlias();
                        if (callAlias.equals(endpointCallAlias))
                        {
                            foundEndpoint = endpoint;
                            break;
                        }
                    }
                    if (foundEndpoint != null)
                    {
                        break;
                    }
                }
            }
        }

        if (foundEndpoint == null)
        {
            synchronized (mUnknownData)
            {
                // Second, attempt to find the endpoint by phone number
                for (Map.Entry<String, WtcClientEndpoint> e : mUnknownData.entrySet())
                {
                    WtcClientEndpoint endpoint = e.getValue();
                    if (endpoint.getPhoneNumber() != null && endpoint.getPhoneNumber().equals(callAlias))
                    {
                        foundEndpoint = endpoint;
                        break;
                    }
                }
            }
        }

        return foundEndpoint;
    }

    /**
     * The channel list is created before any entry is handled, so even an activity message with no
     * endpoints makes the channel known to later lookups.
     */
    public void onChannelActivity(WtcpChannelActivity channelActivity)
    {
        // For every endpoint in this channel, add or remove based on movement flags
        Enumeration<WtcpEndpointInfo> activityEndpoints = channelActivity.activityEndpoints.elements();
        int channelId = channelActivity.channelId;
        synchronized (mSyncObject)
        {
            ArrayList<WtcClientEndpoint> channelEndpoints = mEndpoints.get(channelId);
            // Add channel and endpoint list in channel list map if it does not exist already
            addEndpointsToChannelMapOnInitialChannelActivity(channelId, channelEndpoints);
            while (activityEndpoints.hasMoreElements())
            {
                WtcpEndpointInfo endpointInfo = activityEndpoints.nextElement();

                String endpointChannelId = endpointInfo.getId();
                long flags = endpointInfo.getFlags();

                // update presence endpoint accordingly based on channel activity like
                // either remove, update or add endpoint
                updateEndpoint(channelId, endpointInfo, endpointChannelId, flags);
            }
        }
    }

    /**
     * Gone is checked first, so it wins when both flags are set; an entry with neither flag is
     * ignored.
     */
    private void updateEndpoint(int channelId, WtcpEndpointInfo endpointInfo, String endpointChannelId, long flags)
    {
        if (WtcpConstants.WtcpEndpointFlags.isGone(flags))
        {
            removeEndpointWithGoneFlag(channelId, endpointChannelId);
        }
        else if (WtcpConstants.WtcpEndpointFlags.isVisible(flags))
        {
            updateOrAddEndpointToChannel(channelId, endpointInfo, endpointChannelId, flags);
        }
    }

    /**
     * An existing endpoint matches here by channel id or EP_SPC_ID; only its flags change, and its
     * properties stay as they are.
     */
    private void updateOrAddEndpointToChannel(int channelId, WtcpEndpointInfo endpointInfo, String endpointChannelId, long flags)
    {
        // only visible go through to this code
        WtcClientEndpoint existingEndpoint = endpointOnChannel(channelId, endpointChannelId);
        boolean endpointExists = existingEndpoint != null;
        if (endpointExists)
        {
            // update already existing presence endpoint flags
            existingEndpoint.setFlags(flags);
        }
        else
        {
            addNewEndpointToChannel(channelId, endpointInfo);
        }
    }

    /**
     * Removal matches channel id only; when nothing matches, the index is -1 and removal does
     * nothing.
     */
    private void removeEndpointWithGoneFlag(int channelId, String endpointChannelId)
    {
        int existingPresenceEndpointInChannelIndex = indexOfPresenceEndpointOnChannel(channelId, endpointChannelId);
        removePresenceEndpoint(channelId, existingPresenceEndpointInChannelIndex);
    }

    private void addEndpointsToChannelMapOnInitialChannelActivity(int channelId, ArrayList<WtcClientEndpoint> channelEndpoints)
    {
        if (channelEndpoints == null)
        {
            // Reserve memory for endpoints for a channel as soon as a channel comes up
            ArrayList<WtcClientEndpoint> newChannelEndpoints = new ArrayList<>();
            mEndpoints.put(channelId, newChannelEndpoints);
        }
    }

    /**
     * Disposition D starts as Ready and is set before addEndpoint merges any stored unknown data.
     */
    private void addNewEndpointToChannel(int channelId, WtcpEndpointInfo endpointInfo)
    {
        WtcClientEndpoint newEndpoint = new WtcClientEndpoint(endpointInfo);
        newEndpoint.updateProperty("D", WtcClientEndpointDisposition.Ready.getText());
        addEndpoint(channelId, newEndpoint);
    }

    /**
     * When channel endpoints match, the listener gets one update per endpoint, with
     * onEndpointPropertiesGet as the fallback when it is not handled. With no match, the
     * properties are stored as unknown data and the listener is not called.
     */
    public void onEndpointProperties(WtcClient client, WtcClientListener listener,
                                     WtcpControlHeader controlHeader, WtcpEndpointProperties endpointProperties)
    {
        ArrayList<WtcClientEndpoint> endpoints = handlePresenceEndpointProperties(endpointProperties);
        if (endpoints != null && endpoints.size() != 0)
        {
            // Channel endpoints are already updated at this point even when listener is null.
            if (listener != null)
            {
                int opType = controlHeader.getOpType();
                int transactionId = controlHeader.transactionId;

                for (WtcClientEndpoint endpoint : endpoints)
                {
                    boolean isHandled = listener.onEndpointPropertiesUpdate(client, opType, transactionId, endpoint, endpointProperties);

                    // Passes all the properties of endpoint
                    if (!isHandled)
                    {
                        listener.onEndpointPropertiesGet(client, opType, transactionId, endpointProperties);
                    }
                }
            }
        }
        else
        {
            handleUnknownEndpointPropertyUpdate(endpointProperties);
        }
    }

    /**
     * Lookup replies change no state in this manager.
     */
    @Override
    public void onEndpointLookup(WtcClient client, WtcpControlHeader controlHeader, int channelId,
                                 WtcpEndpointInfoList endpoints)
    {
    }

    @Override
    protected Enumeration<WtcClientEndpoint> getEndpointsByChannelId(Integer channelId)
    {
        // Returns a copy, so callers can iterate without holding mSyncObject; an unknown channel
        // gives an empty enumeration.
        ArrayList<WtcClientEndpoint> endpointsInChannel = new ArrayList<>();
        synchronized (mSyncObject)
        {
            ArrayList<WtcClientEndpoint> containedEndpoints = mEndpoints.get(channelId.intValue());

            if (containedEndpoints != null)
            {
                endpointsInChannel.addAll(containedEndpoints);
            }
        }
        return Collections.enumeration(endpointsInChannel);
    }


    /*
     * checks if endpoint exists on given channel id
     */
    public boolean isEndpointOnChannel(String endpointId, int channelId)
    {
        // Matches either the channel id or EP_SPC_ID, the same rule endpointOnChannel uses.
        boolean isEndpointOnChannel = false;
        synchronized (mSyncObject)
        {
            Enumeration<WtcClientEndpoint> endpoints = getEndpointsByChannelId(channelId);
            while (endpoints.hasMoreElements())
            {
                WtcClientEndpoint endpoint = endpoints.nextElement();
                if (endpoint.getChannelId() != null && endpoint.getChannelId().equals(endpointId))
                {
                    isEndpointOnChannel = true;
                    break;
                }

                String endpointPropertySpcId = endpoint.getPropertyEpSpcId();
                if (endpointPropertySpcId != null && endpointPropertySpcId.equals(endpointId))
                {
                    isEndpointOnChannel = true;
                    break;
                }
            }
        }
        return isEndpointOnChannel;
    }

    /*
     * Applies incoming endpoint properties to the presence endpoint they belong to.
     * If an endpoint with the given id exists on a channel, its properties are updated.
     * Otherwise the properties are applied to all channel presence endpoints whose
     * endpoint spc id matches the given id.
     */
    private ArrayList<WtcClientEndpoint> handlePresenceEndpointProperties(WtcpEndpointProperties endpointProperties)
    {
        // Never returns null; an empty list sends the caller to the unknown-data path.
        ArrayList<WtcClientEndpoint> updatedEndpoints = new ArrayList<>();

        String givenEndpointId = endpointProperties.endpointId;
        // Matches channel id or EP_SPC_ID on any channel, first hit in ascending channel-id order.
        WtcClientEndpoint existingEndpoint = endpointFromEndpointChannelId(givenEndpointId);

        // If the incoming properties is for an existing endpoint.
        if (existingEndpoint != null)
        {
            WtcLog.info(TAG, "handlePresenceEndpointProperties: updating properties "
                        + "on existing endpoint. endpointProperties=" + endpointProperties);

            updatePresenceEndpointWithIncomingProperties(existingEndpoint, endpointProperties);

            // No further work to do
            updatedEndpoints.add(existingEndpoint);
        }
        // Otherwise look up the channel presence endpoints by spc id
        else
        {
            // Only endpoints whose EP_SPC_ID equals the id and whose channel id differs from it
            // are collected here.
            updatedEndpoints.addAll(channelPresenceEndpointsFromSpcId(givenEndpointId));

            for (WtcClientEndpoint endpoint : updatedEndpoints)
            {
                updatePresenceEndpointWithIncomingProperties(endpoint, endpointProperties);
            }
        }
        return updatedEndpoints;
    }

    /*
     * Gets presence endpoints in each channel from the spc id by checking endpoint spc id
     * against other endpoints in each channel
     */
    private ArrayList<WtcClientEndpoint> channelPresenceEndpointsFromSpcId(String givenEndpointId)
    {
        // Empty for a null or empty id. Endpoints whose channel id equals the given id are left
        // out even when their EP_SPC_ID also matches.
        ArrayList<WtcClientEndpoint> endpointsFound = new ArrayList<>();
        if (!WtcString.isNullOrEmpty(givenEndpointId))
        {
            for (int i = 0; i < mEndpoints.size(); i++)
            {
                int channelId = mEndpoints.keyAt(i);
                ArrayList<WtcClientEndpoint> channelEndpoints = mEndpoints.get(channelId);
                for (WtcClientEndpoint endpointInChannel : channelEndpoints)
                {
                    if (givenEndpointId.equals(endpointInChannel.getPropertyEpSpcId()) &&
                            !givenEndpointId.equals(endpointInChannel.getChannelId()))
                    {
                        endpointsFound.add(endpointInChannel);
                    }
                }
            }
        }
        return endpointsFound;
    }

    private void handleUnknownEndpointPropertyUpdate(WtcpEndpointProperties endpointProperties)
    {
        String endpointId = endpointProperties.endpointId;
        WtcClientEndpoint foundEndpoint = unknownDataById(endpointId);
        if (foundEndpoint == null)
        {
            // The id is used for both string fields, so a later unknownDataById lookup by this id
            // can find the placeholder.
            WtcpEndpointInfo endpointInfo = new WtcpEndpointInfo(endpointId, 64, endpointId);

            foundEndpoint = new WtcClientEndpoint(endpointInfo);
            mUnknownData.put(endpointId, foundEndpoint);
        }

        // Properties build up on the placeholder until the id appears on a channel and
        // collapseEndpointInfoToPresenceEndpoint merges them in.
        foundEndpoint.updateProperties(endpointProperties.properties);
    }

    /*
     * Updates all the channel presence endpoint corresponding to presence in incoming
     * property
     */
    private void updatePresenceEndpointWithIncomingProperties(WtcClientEndpoint endpoint,
            WtcpEndpointProperties endpointProperties)
    {
        WtcpKeyValueList kvl = endpointProperties.properties;

        // Go through all the properties of endpoint
        if (kvl != null)
        {
            String endpointSpcId = endpoint.getPropertyEpSpcId();
            // With an EP_SPC_ID set, the update goes to every channel entry sharing it, except others
            // whose channel id equals that EP_SPC_ID; this endpoint is then updated directly.
            if (!WtcString.isNullOrEmpty(endpointSpcId))
            {
                // get update endpoint property for presence in all channels with same spcId
                updatePropertiesForAllChannelEndpointsForPresenceEndpoint(endpointSpcId, kvl);
                if (endpointSpcId.equals(endpoint.getChannelId()))
                {
                    endpoint.updateProperties(kvl);
                }
            }
            else
            {
                // Update endpoint
                endpoint.updateProperties(kvl);
            }
        }
    }

    // Updates properties for all presence endpoints from different channel which have
    // endpoint spc id as given
    private void updatePropertiesForAllChannelEndpointsForPresenceEndpoint(String endpointSpcId, WtcpKeyValueList kvl)
    {
        ArrayList<WtcClientEndpoint> endpointsOnChannels = channelPresenceEndpointsFromSpcId(endpointSpcId);
        for (int i = 0; i < endpointsOnChannels.size(); i++)
        {
            WtcClientEndpoint possibleEndpoint = endpointsOnChannels.get(i);
            possibleEndpoint.updateProperties(kvl);
        }
    }

    // Returns the index of the endpoint in specified channel, or -1 if not found
    private int indexOfPresenceEndpointOnChannel(int channelId, String endpointChannelId)
    {
        // Gives -1 for a negative channel id or an empty id. Only the channel id is compared, not
        // EP_SPC_ID as in endpointOnChannel.
        int index = -1;
        if (channelId >= 0 && !(WtcString.isNullOrEmpty(endpointChannelId)))
        {
            ArrayList<WtcClientEndpoint> endpoints;

            endpoints = mEndpoints.get(channelId);

            if (null != endpoints)
            {
                for (int i = 0; i < endpoints.size(); i++)
                {
                    WtcClientEndpoint endpoint = endpoints.get(i);
                    if (null != endpoint)
                    {
                        if (endpointChannelId.equals(endpoint.getChannelId()))
                        {
                            index = i;
                            break;
                        }
                    }
                }
            }
        }
        return index;
    }

    private WtcClientEndpoint endpointOnChannel(int channelId, String endpointId)
    {
        WtcClientEndpoint foundEndpoint = null;
        // Gives null for a negative channel id, an empty id, or a channel without a list; the
        // first endpoint matching either id wins.
        if (channelId >= 0 && !(WtcString.isNullOrEmpty(endpointId)))
        {
            ArrayList<WtcClientEndpoint> endpoints;
            {
                endpoints = mEndpoints.get(channelId);
            }
            if (null != endpoints)
            {
                for (WtcClientEndpoint endpoint : endpoints)
                {
                    if (endpointId.equals(endpoint.getChannelId()) ||
                            endpointId.equals(endpoint.getPropertyEpSpcId()))
                    {
                        foundEndpoint = endpoint;
                        break;
                    }
                }
            }
        }
        return foundEndpoint;
    }

    private WtcClientEndpoint endpointFromEndpointChannelId(String endpointId)
    {
        WtcClientEndpoint endpointFound = null;
        if (!WtcString.isNullOrEmpty(endpointId))
        {
            // We have to check all channel lists for endpoint
            for (int i = 0; i < mEndpoints.size(); i++)
            {
                int channelId = mEndpoints.keyAt(i);
                WtcClientEndpoint endpoint = endpointOnChannel(channelId, endpointId);
                if (endpoint != null)
                {
                    endpointFound = endpoint;
                    break;
                }
            }
        }
        return endpointFound;
    }

    private WtcClientEndpoint endpointFromEndpointSpcId(String endpointSpcId)
    {
        WtcClientEndpoint endpointFound = null;
        if (!WtcString.isNullOrEmpty(endpointSpcId))
        {
            // We have to check all channel lists for endpoint
            for (int i = 0; i < mEndpoints.size(); i++)
            {
                int channelId = mEndpoints.keyAt(i);
                // endpointOnChannel matches both ids, so this search finds the same endpoint
                // endpointFromEndpointChannelId would.
                WtcClientEndpoint endpoint = endpointOnChannel(channelId, endpointSpcId);
                if (endpoint != null)
                {
                    endpointFound = endpoint;
                    break;
                }
            }
        }
        return endpointFound;
    }

    // Adds presence endpoint with channel-specific attributes to the channel
    private void addEndpoint(int channelId, WtcClientEndpoint endpoint)
    {
        // Check to see if the whole thing is allocated.
        if (channelId >= 0 && endpoint != null)
        {
            ArrayList<WtcClientEndpoint> endpoints;
            // Get the endpoints that are on the given channel
            endpoints = mEndpoints.get(channelId);

            // if there are no endpoints on that channel go no further
            if (endpoints != null)
            {
                // Merging happens before insertion, so the endpoint is never listed without its
                // stored properties.
                collapseEndpointInfoToPresenceEndpoint(endpoint);
                endpoints.add(endpoint);
            }
        }
    }

    // This method basically merges endpoint in unknown data with presence endpoint of
    // specific channel to merge channel-specific attributes with the presence attributes
    private void collapseEndpointInfoToPresenceEndpoint(WtcClientEndpoint endpoint)
    {
        if (endpoint != null)
        {
            /*
             * Merge in properties if we have knowledge of them. Also remove the items
             * from mUnknownData to keep that from growing too hugely over time
             */
            String endpointChannelId = endpoint.getChannelId();
            if (!WtcString.isNullOrEmpty(endpointChannelId))
            {
                // Unknown data is looked up first by the endpoint's channel id, then by the
                // EP_SPC_ID that entry carries.
                WtcClientEndpoint propertyEndpoint = mUnknownData.get(endpointChannelId);
                // get endpoint relative Endpoint properties from unknown data
                if (propertyEndpoint != null)
                {
                    endpoint.updateWithoutOverwriting(propertyEndpoint);

                    String spcId = propertyEndpoint.getPropertyEpSpcId();
                    if (!WtcString.isNullOrEmpty(spcId))
                    {
                        WtcClientEndpoint spcPropertyEndpoint = mUnknownData.get(spcId);
                        if (spcPropertyEndpoint != null)
                        {
                            endpoint.updateWithoutOverwriting(spcPropertyEndpoint);
                        }
                    }

                    // Only the entry under the channel id is removed; one found by EP_SPC_ID stays
                    // so other channels can merge it as well.
                    mUnknownData.remove(endpointChannelId);
                }
            }
        }
    }

    // Removes WtcClientEndpoint present with index in Arraylist for given channel id
    private void removePresenceEndpoint(int channelId, int index)
    {
        // An index of -1 from a failed lookup makes this a no-op.
        if (channelId >= 0 && index >= 0)
        {
            ArrayList<WtcClientEndpoint> endpoints;

            endpoints = mEndpoints.get(channelId);
            if (endpoints != null)
            {
                try
                {
                    // An index that is stale because the list shrank is logged and otherwise
                    // ignored.
                    endpoints.remove(index);
                }
                catch (IndexOutOfBoundsException e)
                {
                    WtcLog.warn(TAG, "removeEndpoint: exception=" + e);
                }
            }
        }
    }

    private WtcClientEndpoint unknownDataById(String endpointId)
    {
        WtcClientEndpoint ref = null;

        if (!WtcString.isNullOrEmpty(endpointId))
        {
            // Matches each stored endpoint's channel id rather than the map key; this is a linear
            // scan of all entries.
            for (WtcClientEndpoint endpoint : mUnknownData.values())
            {
                String channelId = endpoint.getChannelId();
                if (endpointId.equals(channelId))
                {
                    ref = endpoint;
                    break;
                }
            }
        }
        return ref;
    }
}
