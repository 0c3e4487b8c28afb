package com.zalvidor.wave.thinclient;

import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.protocol.WtcpConstants;
import com.zalvidor.wave.thinclient.protocol.headers.WtcpControlHeader;
import com.zalvidor.wave.thinclient.protocol.types.WtcpChannelActivity;
import com.zalvidor.wave.thinclient.protocol.types.WtcpEndpointInfo;
import com.zalvidor.wave.thinclient.protocol.types.WtcpEndpointInfoList;
import com.zalvidor.wave.thinclient.protocol.types.WtcpEndpointProperties;
import com.zalvidor.wave.thinclient.protocol.types.WtcpKeyValueList;
import com.zalvidor.wave.thinclient.util.CaseInsensitiveStringMap;
import com.zalvidor.wave.thinclient.util.WtcInt32;
import com.zalvidor.wave.thinclient.util.WtcString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This implementation is used when making unbatched "endpoint lookup"
 * commands work.
 */
public class WtcClientEndpointManagerUnbatched extends WtcClientEndpointManager {
  private static final String TAG = WtcLog.TAG(WtcClientEndpointManagerUnbatched.class);

  /**
   * Keys of the string maps compare case-insensitively. The same object may sit under a user name,
   * a call alias and a channel ID at once.
   */
  private final Map<String, WtcClientEndpoint> mMapUserNameToEndpoint = new CaseInsensitiveStringMap<>();
  private final Map<String, WtcClientEndpoint> mMapCallAliasToEndpoint = new CaseInsensitiveStringMap<>();
  private final Map<String, WtcClientEndpoint> mMapEndpointIdToEndpointWithoutUserName = new CaseInsensitiveStringMap<>();
  private final Map<String, WtcClientEndpoint> mMapEndpointIdToEndpointWithUserName = new CaseInsensitiveStringMap<>();
  /**
   * The copy-on-write lists let callers iterate while the list is being replaced or changed,
   * because iterators see a snapshot.
   */
  private final Map<Integer, CopyOnWriteArrayList<WtcClientEndpoint>> mMapChannelIdToEndpoints = new ConcurrentHashMap<>();

  /**
   * Sent with every endpointLookupChannel request from this class.
   */
  private static final int ENDPOINT_LOOKUP_FLAGS = 64;
  /**
   * Constructor for a WtcClientEndpointManagerUnbatched.
   *
   * @param client The WtcClient that owns this object.
   */
  public WtcClientEndpointManagerUnbatched(WtcClient client) {
    super(client);
  }

  /**
   * Retrieves an endpoint using their endpoint ID.
   *
   * @param endpointId The endpoint ID of the endpoint to fetch.
   * @return The endpoint matching the given endpointId.
   */
  @Override
  public WtcClientEndpoint getEndpointByEndpointId(String endpointId) {
    synchronized (mSyncObject) {
      WtcClientEndpoint endpoint = getEndpointByEndpointChannelId(endpointId);
      // Lookup order matters: channel lists first, then the map without user names, then the map
      // with user names. Channel-list entries are separate objects built by addPresenceEndpoint or
      // onEndpointLookup, so the channel copy is returned whenever one exists.
      return (endpoint != null)
              ? endpoint
              : (endpoint = mMapEndpointIdToEndpointWithoutUserName.get(endpointId)) != null
              ? endpoint
              : (endpoint = mMapEndpointIdToEndpointWithUserName.get(endpointId)) != null
              ? endpoint
              : null;
    }
  }

  /**
   * Retrieves an endpoint using their endpoint channel ID.
   *
   * @param endpointChannelId The endpoint channel ID of the endpoint to fetch.
   * @return The endpoint matching the given endpointChannelId.
   */
  public WtcClientEndpoint getEndpointByEndpointChannelId(String endpointChannelId) {
    synchronized (mSyncObject) {
      Collection<Integer> channels = mMapChannelIdToEndpoints.keySet();
      for(Integer channelId : channels) {
        List<WtcClientEndpoint> endpoints = mMapChannelIdToEndpoints.get(channelId);
        for(WtcClientEndpoint ep : endpoints) {
          // This match is case-sensitive, unlike the string-keyed maps. The first hit wins, and
          // ConcurrentHashMap gives no fixed channel order.
          if(ep.getChannelId().equals(endpointChannelId)) {
            return ep;
          }
        }
      }
      return null;
    }

  }

  /**
   * Retrieves an endpoint using their endpoint call alias.
   *
   * @param callAlias The call alias of the endpoint to fetch.
   * @return The endpoint matching the given call alias.
   */
  @Override
  public WtcClientEndpoint getEndpointByCallAlias(String callAlias) {
    synchronized (mSyncObject) {
      return mMapCallAliasToEndpoint.get(callAlias);
    }
  }

  /**
   * Updates the endpoint lists with the contents of the
   * given WtcpChannelActivity and also removes any gone
   * endpoints.
   *
   * @param channelActivity The WtcpChannelActivity to handle.
   */
  @Override
  public void onChannelActivity(WtcpChannelActivity channelActivity) {
    Enumeration<WtcpEndpointInfo> e = channelActivity.activityEndpoints.elements();
    Integer channelId = channelActivity.channelId;

    synchronized (mSyncObject)
    {
      // Guarantees a list for this channel, so the later get calls and addPresenceEndpoint never
      // see a missing entry.
      if (!mMapChannelIdToEndpoints.containsKey(channelId)) {
        mMapChannelIdToEndpoints.put(channelId, new CopyOnWriteArrayList<>());
      }

      // On servers that need lookups, activity entries are not applied directly. When the cached
      // list size differs from endpointCount, a fresh lookup is requested, and onEndpointLookup
      // rebuilds the list.
      if(WtcFeatureCapabilities.requiresEndpointLookups(mClient.getServerVersion())) {
        {
          CopyOnWriteArrayList<WtcClientEndpoint> endpoints = mMapChannelIdToEndpoints.get(channelId);
          if(endpoints != null && endpoints.size() != channelActivity.endpointCount) {
            mClient.endpointLookupChannel(channelId.intValue(), ENDPOINT_LOOKUP_FLAGS, "");
          }
        }

      } else {

        while (e.hasMoreElements()) {
          WtcpEndpointInfo currentEndpoint = e.nextElement();
          String currentEndpointChannelId = currentEndpoint.getId();
          long currentEndpointFlags = currentEndpoint.getFlags();

          // A gone endpoint is taken out of this channel's list and both endpoint ID maps. Its
          // user-name entry and call-alias entry are kept and only marked with a D of unknown.
          if (WtcpConstants.WtcpEndpointFlags.isGone(currentEndpointFlags)) {
            WtcClientEndpoint ep = mMapEndpointIdToEndpointWithUserName.get(currentEndpointChannelId);
            if (ep != null && !WtcString.isNullOrEmpty(ep.getUserName()))
            {
              mMapUserNameToEndpoint.get(ep.getUserName()).updateProperty("D", WtcClientEndpointDisposition.Unknown.getText());
            }

            removeFromAllMaps(channelId, currentEndpointChannelId);
          } else if (WtcpConstants.WtcpEndpointFlags.isVisible(currentEndpointFlags)) {

            if (!mMapEndpointIdToEndpointWithUserName.containsKey(currentEndpointChannelId) && !mMapEndpointIdToEndpointWithoutUserName.containsKey(currentEndpointChannelId)) {
              WtcClientEndpoint ep = new WtcClientEndpoint(currentEndpoint);
              ep.updateProperty("D", WtcClientEndpointDisposition.Ready.getText());
              mMapEndpointIdToEndpointWithoutUserName.put(ep.getChannelId(), ep);
            }

            // Only endpoints held in the map without user names are added to the channel here. An
            // empty ID never matches, so it is never added.
            if (!channelMapContainsEndpointWithId(channelId, currentEndpointChannelId) && mMapEndpointIdToEndpointWithoutUserName.containsKey(currentEndpointChannelId)) {
              WtcClientEndpoint ep = mMapEndpointIdToEndpointWithoutUserName.get(currentEndpointChannelId);
              ep.updateProperty("N", currentEndpoint.getDisplayName());
              // addPresenceEndpoint stores a new object. Later changes to the map entry do not
              // reach this channel copy.
              addPresenceEndpoint(channelId, currentEndpointChannelId, ep);
            }
          }

          // Runs after the gone or visible handling. For a gone endpoint this finds only a copy
          // still held on another channel, if any.
          WtcClientEndpoint ep = getEndpointByEndpointId(currentEndpointChannelId);
          if (ep != null) {
            ep.setFlags(currentEndpointFlags);
          }
        }
      }

    }
  }

  /**
   * Handles endpoint properties and dispatches to proper callbacks.
   *
   * @param client The client
   * @param listener The listener to receive callbacks
   * @param controlHeader The control header
   * @param endpointProperties The endpoint properties
   */
  @Override
  public void onEndpointProperties(WtcClient client, WtcClientListener listener, WtcpControlHeader controlHeader, WtcpEndpointProperties endpointProperties) {
    // Our data needs to be updated with any new information and
    // notifications sent to the listener.
    String endpointId = endpointProperties.endpointId;
    // Properties without an endpoint ID are ignored.
    if(!WtcString.isNullOrEmpty(endpointId)) {
      handlePresenceEndpointProperties(client, listener, controlHeader, endpointProperties);
    } else {
      WtcLog.debug(TAG, "onEndpointProperties: No address book response received. Are we handling presence or address book endpoints? Ignoring...");
    }
  }

  @Override
  public void onEndpointLookup(WtcClient client, WtcpControlHeader controlHeader, int channelId, WtcpEndpointInfoList endpoints)
  {
    WtcLog.info(TAG, "+onEndpointLookup(..., channelId="+channelId+", endpoints="+endpoints+")");
    Enumeration<WtcpEndpointInfo> endpointsEnum = endpoints.elements();
    // The lookup reply replaces the whole list rather than merging into it. The new list is filled
    // first and then put in place, so readers see either the old list or the complete new one.
    CopyOnWriteArrayList<WtcClientEndpoint> endpointList = new CopyOnWriteArrayList<>();
    synchronized (mSyncObject)
    {
      while (endpointsEnum.hasMoreElements())
      {
        final WtcpEndpointInfo current = endpointsEnum.nextElement();
        final WtcClientEndpoint endpoint = new WtcClientEndpoint(current);
        // Data known from the user-name map is carried onto the freshly built channel copy. D is set
        // to Ready before the merge runs.
        final WtcClientEndpoint toCopyFrom = mMapEndpointIdToEndpointWithUserName.get(current.getId());
        endpoint.updateProperty("D", WtcClientEndpointDisposition.Ready.getText());
        // Appends at the end, so the list keeps the order of the reply.
        endpointList.add(endpointList.size(), endpoint);
        if (toCopyFrom != null)
        {
          endpoint.updateWithoutOverwriting(toCopyFrom);
        }
      }
      mMapChannelIdToEndpoints.put(channelId, endpointList);
    }
  }

  /**
   * Retrieves all endpoints on the given channel.
   *
   * @param channelId The WAVE Core channel ID of the channel to fetch.
   * @return An Enumeration of the endpoints on the given channel.
   */
  @Override
  protected Enumeration<WtcClientEndpoint> getEndpointsByChannelId(Integer channelId) {
    // Copied under the lock, so the returned enumeration does not change as the channel list
    // changes.
    ArrayList<WtcClientEndpoint> endpoints = new ArrayList<>();
    synchronized (mSyncObject) {
      if (mMapChannelIdToEndpoints.containsKey(channelId)) {
        endpoints.addAll(mMapChannelIdToEndpoints.get(channelId));
      }
    }
    return Collections.enumeration(endpoints);
  }

  /**
   * Determines whether the given endpoint is on the given channel.
   *
   * @param endpointId the channel ID of the endpoint
   * @param channelId the channel to check.
   * @return true if the endpoint is on the channel, false if not.
   */
  @Override
  public boolean isEndpointOnChannel(String endpointId, int channelId) {
    synchronized (mSyncObject) {
      if (mMapChannelIdToEndpoints.containsKey(channelId)) {
        CopyOnWriteArrayList<WtcClientEndpoint> eps = mMapChannelIdToEndpoints.get(channelId);
        for (WtcClientEndpoint ep : eps) {
          // An endpoint matches by its channel ID, or by its %EP_SPC_ID when it has one.
          if (ep.getChannelId().equals(endpointId) || (ep.getPropertyEpSpcId() != null && ep.getPropertyEpSpcId().equals(endpointId))) {
            return true;
          }
        }
      }
    }

    return false;
  }

  @Override
  public String onChannelsAndEndpointsReady()
  {
    // Request an endpoint lookup for every channel and start each with an empty endpoint list.
    Enumeration<WtcInt32> channels = mClient.getChannelManager().getChannelIds().elements();
    while(channels.hasMoreElements()) {
      int channelId = channels.nextElement().value;
      mClient.endpointLookupChannel(channelId, ENDPOINT_LOOKUP_FLAGS, "");
      // Any list already held for a channel is replaced by an empty one.
      mMapChannelIdToEndpoints.put(channelId, new CopyOnWriteArrayList<WtcClientEndpoint>());
    }
    return super.onChannelsAndEndpointsReady();
  }

  /**
   * Retrieves channel IDs that match the given SPC ID by checking the EP_SPC_ID
   * property.
   *
   * @param targetSpcId The Spc Id to locate.
   * @return A list of the channel IDs for the given target channel.
   */
  private List<String> getEndpointChannelIdsForSpcId(String targetSpcId) {
    // May return more than one channel ID.
    List<String> channelIds = new ArrayList<>();

    // An endpoint present on several channels contributes its ID once per channel. The caller
    // drops repeated IDs and updates every channel copy of each ID.
    Set<Integer> endpointChannels = mMapChannelIdToEndpoints.keySet();
    for (Integer channelId : endpointChannels) {
      CopyOnWriteArrayList<WtcClientEndpoint> eps = mMapChannelIdToEndpoints.get(channelId);
      for (WtcClientEndpoint ep : eps) {
        String spcId = ep.getPropertyEpSpcId();
        if (!WtcString.isNullOrEmpty(spcId) && spcId.equals(targetSpcId)) {
          channelIds.add(ep.getChannelId());
        }
      }
    }

    return channelIds;
  }

  /**
   * Copies all changed values from the properties on the
   * given endpoint properties object into the given endpoint.
   *
   * @param endpoint The endpoint to update.
   * @param eProps The endpoint properties to handle.
   */
  private void updateEndpointProperties(WtcClientEndpoint endpoint, WtcpEndpointProperties eProps) {
    // Only D, CallAlias, LOC and %EP_SPC_ID are copied. N and UN on the channel copy are not
    // updated here.
    if (endpoint != null && eProps != null && eProps.properties != null) {
      WtcpKeyValueList props = eProps.properties;
      if (props.containsKey("D")) {
        endpoint.updateProperty("D", props.get("D"));
      }
      if (props.containsKey("CallAlias")) {
        endpoint.updateProperty("CallAlias", props.get("CallAlias"));
      }
      if (props.containsKey("LOC")) {
        endpoint.updateProperty("LOC", props.get("LOC"));
      }
      if (props.containsKey("%EP_SPC_ID")) {
        endpoint.updateProperty("%EP_SPC_ID", props.get("%EP_SPC_ID"));
      }
    }
  }

  /**
   * Informs listeners of presence endpoint property update or get data.
   *
   * @param client The client
   * @param listener The listener
   * @param cHeader The control header
   * @param endpointProperties The endpoint properties
   */
  private void handlePresenceEndpointProperties(WtcClient client, WtcClientListener listener, WtcpControlHeader cHeader, WtcpEndpointProperties endpointProperties) {
    // The maps are updated first so that the ID classification below sees properties from this
    // same message, such as a new %EP_SPC_ID.
    updateMaps(endpointProperties);

    String givenId = endpointProperties.endpointId;


    List<String> channelIds = new ArrayList<>();
    // An ID that matches as a channel ID is never also treated as an SPC ID.
    if (isEndpointChannelId(givenId)) {
      channelIds.add(givenId);
    } else if (isEndpointSpcId(givenId)) {
      channelIds.addAll(getEndpointChannelIdsForSpcId(givenId));
    }

    for (String channelId : new LinkedHashSet<>(channelIds)) {
      // Only endpoints on some channel list are updated and reported. IDs known only from the maps
      // produce no callback.
      for (WtcClientEndpoint endpoint : getEndpointsByEndpointChannelId(channelId)) {
        updateEndpointProperties(endpoint, endpointProperties);

        if (listener != null) {
          int opType = cHeader.getOpType();
          int transId = cHeader.transactionId;
          // The get callback fires only when the update callback returns false.
          if (!listener.onEndpointPropertiesUpdate(client, opType, transId, endpoint, endpointProperties)) {
            listener.onEndpointPropertiesGet(client, opType, transId, endpointProperties);
          }
        }
      }
    }
  }

  private List<WtcClientEndpoint> getEndpointsByEndpointChannelId(String endpointChannelId) {
    List<WtcClientEndpoint> result = new ArrayList<>();
    synchronized (mSyncObject) {
      for (List<WtcClientEndpoint> endpoints : mMapChannelIdToEndpoints.values()) {
        for (WtcClientEndpoint ep : endpoints) {
          if (ep.getChannelId().equals(endpointChannelId)) {
            result.add(ep);
          }
        }
      }
    }
    return result;
  }

  /**
   * Checks whether the given identifier is an endpoint channel ID.
   *
   * @param id The identifier to test.
   * @return true if the identifier is an endpoint channel ID, false otherwise.
   */
  private boolean isEndpointChannelId(String id) {
    // Check channel map first since it holds mostly all the endpoints we care about: channel endpoints and possibly some presence endpoints.
    Collection<Integer> channels = mMapChannelIdToEndpoints.keySet();
    for(Integer channel : channels) {
      List<WtcClientEndpoint> endpoints = mMapChannelIdToEndpoints.get(channel);
      for(WtcClientEndpoint endpoint : endpoints) {
        final String channelId = endpoint.getChannelId();
        if (!WtcString.isNullOrEmpty(channelId) && channelId.equals(id)) {
          return true;
        }
      }
    }

    // Now check the non-channel endpoint data.
    Collection<WtcClientEndpoint> endpoints = mMapEndpointIdToEndpointWithUserName.values();
    for (WtcClientEndpoint endpoint : endpoints) {
      final String channelId = endpoint.getChannelId();
      final String spcId = endpoint.getPropertyEpSpcId();
      // Only non-canonical endpoints from the user-name map are matched here. These are not on a
      // channel list, so handlePresenceEndpointProperties finds no channel endpoint for them.
      if (WtcString.isNullOrEmpty(channelId) || WtcString.isNullOrEmpty(spcId) || channelId.equals(spcId)) {
        // Canonical endpoints have spc ids that are the same as their channel ids,
        // so skip them.
        continue;
      }
      if (channelId.equals(id)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks whether the given identifier is an endpoint SPC ID.
   *
   * @param id The identifier to test.
   * @return true if the identifier is an endpoint SPC ID, false otherwise.
   */
  private boolean isEndpointSpcId(String id) {
    // Check channel map first since it holds mostly all the endpoints we care about: channel endpoints and possibly some presence endpoints.
    Collection<Integer> channels = mMapChannelIdToEndpoints.keySet();
    for(Integer channel : channels) {
      List<WtcClientEndpoint> endpoints = mMapChannelIdToEndpoints.get(channel);
      for(WtcClientEndpoint endpoint : endpoints) {
        final String channelId = endpoint.getChannelId();
        final String spcId = endpoint.getPropertyEpSpcId();
        if (WtcString.isNullOrEmpty(spcId) || WtcString.isNullOrEmpty(channelId) || channelId.equals(spcId)) {
          // Canonical endpoints have spc ids that are the same as their channel ids,
          // so skip them.
          continue;
        }
        if (spcId.equals(id)) {
          return true;
        }
      }
    }

    // Now check the non-channel endpoint data.
    Collection<WtcClientEndpoint> endpoints = mMapEndpointIdToEndpointWithUserName.values();
    for (WtcClientEndpoint endpoint : endpoints) {
      final String channelId = endpoint.getChannelId();
      final String spcId = endpoint.getPropertyEpSpcId();
      // The opposite rule from isEndpointChannelId: here only canonical entries match.
      if (WtcString.isNullOrEmpty(channelId) || WtcString.isNullOrEmpty(spcId) || !channelId.equals(spcId)) {
        // Only canonical endpoints, whose spc ids are the same as their channel ids,
        // are considered here.
        continue;
      }
      if (spcId.equals(id)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Finds the username of the given endpoint within the given endpoint
   * properties.
   *
   * @param eProps The endpoint properties object in which to look for a username.
   * @return The username of the endpoint if found, null otherwise.
   */
  private String findEndpointUsername(WtcpEndpointProperties eProps) {
    if (eProps == null)
    {
      return null;
    }
    final WtcpKeyValueList props = eProps.properties;
    if (props == null)
    {
      return usernameFromEndpointId(eProps.endpointId);
    }

    if (props.containsKey("UN"))
    {
      return props.get("UN");
    }

    if (mMapEndpointIdToEndpointWithUserName.containsKey(eProps.endpointId))
    {
      return mMapEndpointIdToEndpointWithUserName.get(eProps.endpointId).getUserName();
    }

    if (props.containsKey("%EP_SPC_ID"))
    {
      String spcId = props.get("%EP_SPC_ID");
      if (!WtcString.isNullOrEmpty(spcId) && mMapEndpointIdToEndpointWithUserName.containsKey(spcId))
      {
        return mMapEndpointIdToEndpointWithUserName.get(spcId).getUserName();
      }
    }

    return usernameFromEndpointId(eProps.endpointId);
  }

  private String usernameFromEndpointId(String endpointId)
  {
    Collection<WtcClientEndpoint> endpoints = mMapEndpointIdToEndpointWithUserName.values();
    for (WtcClientEndpoint endpoint : endpoints)
    {
      String un = endpoint.getUserName();
      if (WtcString.isNullOrEmpty(un))
      {
        un = endpoint.getPropertyUserName();
      }

      if (!WtcString.isNullOrEmpty(un) && (endpointId.equals(endpoint.getChannelId()) || endpointId.equals(endpoint.getPropertyEpSpcId())))
      {
        return un;
      }
    }
    return null;
  }

  /**
   * Update the internal maps using the given endpoint properties object.
   *
   * @param eProps The Endpoint Properties object to use for updating the maps.
   */
  private void updateMaps(WtcpEndpointProperties eProps) {
    WtcLog.info(TAG, "updateMaps(endpointProperties=" + eProps + ")");
    String epChannelId = eProps.endpointId;
    WtcpKeyValueList propertyList = eProps.properties;
    // properties must not be null; every key is read from it without a check.
    String newUN = propertyList.get("UN");
    String newD = propertyList.get("D");
    String newCallAlias = propertyList.get("CallAlias");
    String newEpSpcId = propertyList.get("%EP_SPC_ID");
    String newDisplayName = propertyList.get("N");
    String newLOC = propertyList.get("LOC");

    synchronized(mSyncObject)
    {
      // Update endpoint info based on UN, endpoint channel ID and SPC ID.

      WtcClientEndpoint newEndpoint = mMapEndpointIdToEndpointWithUserName.get(epChannelId);
      // An endpoint already in the map with user names is reused as it is. Its UN is not checked
      // against newUN.
      if (newEndpoint == null)
      {
        // Determine which map this endpoint is put into.
        if (!WtcString.isNullOrEmpty(newUN))
        {
          // Insert into MapUsernameToEndpoint.
          // It might already exist in MapEPIDWithoutUsername, in which case data needs to migrate to the other map.
          newEndpoint = mMapUserNameToEndpoint.get(newUN);
          // The same user under a new channel ID keeps one endpoint object, which is re-keyed to
          // the new ID.
          if (newEndpoint != null)
          {
            if (!epChannelId.equals(newEndpoint.getChannelId()))
            {
              if (mMapEndpointIdToEndpointWithUserName.get(newEndpoint.getChannelId()) == newEndpoint)
              {
                mMapEndpointIdToEndpointWithUserName.remove(newEndpoint.getChannelId());
              }
              newEndpoint.setChannelId(epChannelId);
            }
          }
          else
          {
            // A placeholder with flags 0 whose display name is the channel ID itself, until an N
            // property arrives. For example, ID "abc" gives display name "abc".
            WtcpEndpointInfo placeholderInfo = new WtcpEndpointInfo(epChannelId, 0, epChannelId);
            newEndpoint = new WtcClientEndpoint(placeholderInfo);
            mMapUserNameToEndpoint.put(newUN, newEndpoint);
          }
          // Keeps each ID in only one of the two endpoint ID maps. Any data gathered before the
          // user name was known is merged into the user-name endpoint.
          WtcClientEndpoint endpointToMerge = mMapEndpointIdToEndpointWithoutUserName.remove(epChannelId);
          if (endpointToMerge != null)
          {
            // Migrate mMapEPIDWithoutUsername data over to mMapUsernameToEndpoint data.
            newEndpoint.update(endpointToMerge);
          }
          // Stick it into the MapEndpointIdWithUsername as well.
          mMapEndpointIdToEndpointWithUserName.put(epChannelId, newEndpoint);
        }
        else
        {
          // Insert into MapEPIDWithoutUsername
          // It might already exist here, in which case the propertyList will be used to update this endpoint.
          newEndpoint = mMapEndpointIdToEndpointWithoutUserName.get(epChannelId);
          // A new entry starts without this message's properties, but the SPC ID, CallAlias, N,
          // LOC and D steps below still apply them.
          if (newEndpoint == null)
          {
            WtcpEndpointInfo placeholderInfo = new WtcpEndpointInfo(epChannelId, 0, epChannelId);
            newEndpoint = new WtcClientEndpoint(placeholderInfo);
            mMapEndpointIdToEndpointWithoutUserName.put(epChannelId, newEndpoint);
          }
          else if (eProps.properties != null)
          {
            newEndpoint.updateProperties(eProps.properties);
          }
        }
      }

      // The canonical endpoint is the one whose channel ID equals the SPC ID. The entry with a
      // user name is preferred over the one without.
      if (!WtcString.isNullOrEmpty(newEpSpcId))
      {
        newEndpoint.updateProperty("%EP_SPC_ID", newEpSpcId);
        WtcClientEndpoint canonicalEndpoint = mMapEndpointIdToEndpointWithUserName.get(newEpSpcId);
        if (canonicalEndpoint == null)
        {
          canonicalEndpoint = mMapEndpointIdToEndpointWithoutUserName.get(newEpSpcId);
        }
        if (canonicalEndpoint != null)
        {
          // Grab the UN and CallAlias for this endpoint from the canonical endpoint.
          String canonCallAlias = canonicalEndpoint.getPropertyCallAlias();
          String canonUN = canonicalEndpoint.getPropertyUserName();
          if (!WtcString.isNullOrEmpty(canonCallAlias))
          {
            newEndpoint.updateProperty("CallAlias", canonCallAlias);
          }
          if (!WtcString.isNullOrEmpty(canonUN))
          {
            newEndpoint.updateProperty("UN", canonUN);
          }
        }
      }

      // Applied after the canonical values, so a CallAlias in this message overrides the one
      // copied from the canonical endpoint.
      if (!WtcString.isNullOrEmpty(newCallAlias))
      {
        newEndpoint.updateProperty("CallAlias",newCallAlias);
      }

      if (!WtcString.isNullOrEmpty(newDisplayName))
      {
        newEndpoint.updateProperty("N",newDisplayName);
      }

      if (!WtcString.isNullOrEmpty(newLOC))
      {
        newEndpoint.updateProperty("LOC",newLOC);
      }

      final String gone = WtcClientEndpointDisposition.Gone.getText();
      // Gone does not remove anything here. Both ID map entries get a D of unknown, and D is never
      // set to the gone text.
      if (gone.equals(newD))
      {
        // A gone endpoint is marked with a D of unknown in both endpoint ID maps.
        if (mMapEndpointIdToEndpointWithUserName.get(epChannelId) != null)
        {
          mMapEndpointIdToEndpointWithUserName.get(epChannelId).updateProperty("D", WtcClientEndpointDisposition.Unknown.getText());
        }

        if (mMapEndpointIdToEndpointWithoutUserName.containsKey(epChannelId))
        {
          mMapEndpointIdToEndpointWithoutUserName.get(epChannelId).updateProperty("D", WtcClientEndpointDisposition.Unknown.getText());
        }
      }
      else if (!WtcString.isNullOrEmpty(newD))
      {
        newEndpoint.updateProperty("D", newD);
      }

      // The call-alias map is keyed by getPhoneNumber, not by the CallAlias property read above.
      String callAlias = newEndpoint.getPhoneNumber();
      WtcLog.info(TAG, "updateMaps: callAlias=" + WtcString.quote(callAlias));
      // The first endpoint to claim an alias keeps it. Aliases compare case-insensitively, and a
      // later endpoint with the same alias does not replace it.
      if (!WtcString.isNullOrEmpty(callAlias) && !mMapCallAliasToEndpoint.containsKey(callAlias))
      {
        mMapCallAliasToEndpoint.put(callAlias, newEndpoint);
      }

      WtcLog.verbose(TAG, "updateMaps: AFTER...");
    }
  }

  /**
   * Combine data from MapEPIDWithoutUsername into the given endpoint.
   *
   * @param endpoint The endpoint to get the data.
   */
  private void combineMapData(WtcClientEndpoint endpoint) {
    // Only non-empty CallAlias, SPC ID and UN values are copied. Nothing happens when the ID is
    // unknown to the map without user names.
    String epChannelId = endpoint.getChannelId();
    if (!WtcString.isNullOrEmpty(epChannelId) && mMapEndpointIdToEndpointWithoutUserName.containsKey(epChannelId)) {
      WtcClientEndpoint endpointMapWithoutUsername = mMapEndpointIdToEndpointWithoutUserName.get(epChannelId);
      if (!WtcString.isNullOrEmpty(endpointMapWithoutUsername.getPropertyCallAlias())) {
        endpoint.updateProperty("CallAlias", endpointMapWithoutUsername.getPropertyCallAlias());
      }
      if (!WtcString.isNullOrEmpty(endpointMapWithoutUsername.getPropertyEpSpcId())) {
        endpoint.updateProperty("%EP_SPC_ID", endpointMapWithoutUsername.getPropertyEpSpcId());
      }
      if (!WtcString.isNullOrEmpty(endpointMapWithoutUsername.getPropertyUserName())) {
        endpoint.updateProperty("UN", endpointMapWithoutUsername.getPropertyUserName());
      }
    }
  }

  /**
   * Add the given non-persistent endpoint to the given channel.
   * @param channelId The channel ID of the given channel.
   * @param currentEndpointChannelId The channel ID of the endpoint to add.
   * @param currentEndpoint The endpoint to add.
   */
  private void addPresenceEndpoint(Integer channelId, String currentEndpointChannelId, WtcClientEndpoint currentEndpoint) {
    // Flags narrow from long to int, so only the low 32 bits survive.
    WtcpEndpointInfo endpointInfo = new WtcpEndpointInfo(currentEndpointChannelId, (int)currentEndpoint.getFlags(), currentEndpoint.getDisplayName());
    WtcClientEndpoint endpoint = new WtcClientEndpoint(endpointInfo);
    endpoint.updateProperty("D", WtcClientEndpointDisposition.Ready.getText());
    combineMapData(endpoint);
    // Relies on the list created in onChannelActivity before this call.
    mMapChannelIdToEndpoints.get(channelId).add(endpoint);
  }

  /**
   * Remove an endpoint from all the maps.
   * @param channelId The channel ID of the channel whose endpoints are being processed.
   * @param endpointIdToRemove  The endpoint to remove.
   */
  private void removeFromAllMaps(Integer channelId, String endpointIdToRemove) {
    // The user-name and call-alias maps are left untouched.
    removeFromChannelMap(channelId, endpointIdToRemove);
    mMapEndpointIdToEndpointWithoutUserName.remove(endpointIdToRemove);
    mMapEndpointIdToEndpointWithUserName.remove(endpointIdToRemove);
  }

  /**
   * Remove an endpoint from a channel map.
   * @param channelId The channel whose endpoint list is updated.
   * @param endpointIdToRemove The channel ID of the endpoint to remove.
   */
  private void removeFromChannelMap(Integer channelId, String endpointIdToRemove) {
    if (!WtcString.isNullOrEmpty(endpointIdToRemove)) {
      WtcClientEndpoint epToRemove = null;
      // The loop keeps the last match, and only that one entry is removed.
      for (WtcClientEndpoint ep : mMapChannelIdToEndpoints.get(channelId)){
        if (endpointIdToRemove.equals(ep.getChannelId())) {
          epToRemove = ep;
        }
      }

      if (epToRemove != null) {
        mMapChannelIdToEndpoints.get(channelId).remove(epToRemove);
      }
    }
  }

  /**
   * Checks whether a channel contains an endpoint.
   * @param channelId The channel to check.
   * @param endpointIdToCheck The endpoint to check.
   * @return true if the the channel contains the endpoint, else false.
   */
  private boolean channelMapContainsEndpointWithId(Integer channelId,
      String endpointIdToCheck) {
    if (!WtcString.isNullOrEmpty(endpointIdToCheck)) {
      for (WtcClientEndpoint ep : mMapChannelIdToEndpoints.get(channelId)) {
        if (endpointIdToCheck.equals(ep.getChannelId())) {
          return true;
        }
      }
    }

    return false;
  }
}
