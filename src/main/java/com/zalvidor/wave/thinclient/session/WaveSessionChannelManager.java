/*
 * Tracks which session channels should be activated at sign-in and which are currently active,
 * reconciling stored preferences with the channels the client channel manager reports. The
 * constructor sorts the incoming channel list and builds a sorted list of known channel infos. It
 * also builds a list of preferred ids capped by the configured maximum, then makes sure a selected
 * channel is stored. Afterwards activate() and the session event handlers keep three pieces of
 * shared state in step: the sorted info list, the preferred-id list and the map of activated
 * channels. isReady() latches true once every preferred channel is activated with its stored mute
 * state, and only then does getActivatedChannels() return values.
 */
package com.zalvidor.wave.thinclient.session;

import android.annotation.SuppressLint;

import com.zalvidor.wave.thinclient.WtcClientChannel;
import com.zalvidor.wave.thinclient.WtcClientChannelManager;
import com.zalvidor.wave.thinclient.data.WSDKPreferences;
import com.zalvidor.wave.thinclient.data.WaveChannelModel;
import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.protocol.WtcpConstants;
import com.zalvidor.wave.thinclient.protocol.types.WtcpChannelIdList;
import com.zalvidor.wave.thinclient.protocol.types.WtcpChannelInfo;
import com.zalvidor.wave.thinclient.protocol.types.WtcpChannelInfoList;
import com.zalvidor.wave.thinclient.util.WtcInt32;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WaveSessionChannelManager {
	  private static final String TAG = WtcLog.TAG(WaveSessionChannelManager.class);
	  private final WSDKPreferences mPreferences;
	  private final WtcClientChannelManager mClientChannelManager;
	  /**
	   * Holds the channels the client channel manager knew at construction, plus each channel
	   * later reported activated, in sort order. Deactivation removes entries, and each later add
	   * is followed by a sort.
	   */
	  private final WtcpChannelInfoList mAllChannelInfosSorted;
	  /**
	   * Channels confirmed active by session events, keyed by session id. onChannelActivated
	   * bounds it at 16 by deactivating the newest entry when a put pushes the size past that.
	   */
	  private final Map<Integer, WtcClientChannel> mActivatedChannels;
	  /**
	   * Ids to activate, kept in insertion order; getPreferredChannelsIdList trims it to the
	   * current maximum when it is read.
	   */
	  private final WtcpChannelIdList mPreferredChannelsIdList;
	  /**
	   * Set by isReady(); nothing shown here resets it to false once it is true.
	   */
	  private boolean mIsReady;
	  private static final int MAX_CHANNELS = 16;

	  /**
	   * Throws IllegalArgumentException when any argument is null, before any state is built.
	   */
	  @SuppressLint({"UseSparseArrays"})
	  public WaveSessionChannelManager(WSDKPreferences preferences, WtcClientChannelManager clientChannelManager, WtcpChannelInfoList channelsAll)
	  {
	    if (preferences == null)
	      throw new IllegalArgumentException("preferences cannot be null");
	    if (clientChannelManager == null)
	      throw new IllegalArgumentException("clientChannelManager cannot be null");
	    if (channelsAll == null) {
	      throw new IllegalArgumentException("channelsAll cannot be null");
	    }
	    mPreferences = preferences;
	    mClientChannelManager = clientChannelManager;
	    mAllChannelInfosSorted = new WtcpChannelInfoList();
	    mActivatedChannels = new ConcurrentHashMap<Integer, WtcClientChannel>();

	    Map<Integer, WaveChannelModel> channelPreferences = mPreferences.getChannels();
	    WtcLog.info(TAG, new StringBuilder().append("chaninit : channelPreferences = ").append(channelPreferences.size()).append(" ").append(channelPreferences).toString());
	    boolean activateAllChannels = mPreferences.getActivateMaxChannels();
	    WtcLog.info(TAG, new StringBuilder().append("<init>: activateAllChannels=").append(activateAllChannels).toString());

	    int channelsToActivateMax = mPreferences.getChannelsToActivateMax();
	    WtcLog.info(TAG, new StringBuilder().append("<init>: channelsToActivateMax=").append(channelsToActivateMax).toString());

	    // True only when the server reports channels but no channel has a stored preference; it
	    // then drives the same auto-fill path as activateAllChannels.
	    boolean hasChannelsButNoChannelPreferencesSet = (channelsAll.size() > 0) && (channelPreferences.size() == 0);
	    WtcLog.info(TAG, new StringBuilder().append("<init>: hasChannelsButNoChannelPreferencesSet=").append(hasChannelsButNoChannelPreferencesSet).toString());

	    channelsAll.sort();

	    int channelsPreferredCount = 0;

	    channelsAll.elements();
	    // Walks the sorted channels until channelsToActivateMax preferences have been gathered.
	    // Channels unknown to the client manager are logged and left out of mAllChannelInfosSorted
	    // entirely. Only channels that have a stored preference not flagged do-not-activate are
	    // counted.
	    for (int i = 0; (i < channelsAll.size()) && (channelsPreferredCount < channelsToActivateMax); i++) {
	      WtcpChannelInfo channelInfo = (WtcpChannelInfo)channelsAll.elementAt(i);
	      int channelId = channelInfo.id;
	      WtcClientChannel channel = getChannel(channelId);
	      if (channel == null)
	      {
	        WtcLog.error(TAG, new StringBuilder().append("<init>: getSelectedChannel(").append(channelId).append(") returned null; ignoring; clientChannelManager=").append(clientChannelManager).toString());
	      }
	      else
	      {
	        mAllChannelInfosSorted.addElement(channelInfo);

	        if ((activateAllChannels) || (hasChannelsButNoChannelPreferencesSet)) {
	          WaveChannelModel channelPref = mPreferences.getChannel(channelId);
	          if ((channelPref != null) && (channelPref.getDoNotActivateOnSignin())) {
	          }
	          else if (channelPref != null) {
	            channelPreferences.put(Integer.valueOf(channelId), channelPref);
	            channelsPreferredCount++;
	          }
	        }
	      }
	    }
	    WtcLog.info(TAG, new StringBuilder().append("chaninit : channelPreferences = ").append(channelPreferences.size()).append(" ").append(channelPreferences).toString());
	    mPreferredChannelsIdList = new WtcpChannelIdList();
	    // Separate countdown of free slots, decremented by both passes below.
	    int channelsToActivateMaxCounter = mPreferences.getChannelsToActivateMax();

	    if (mClientChannelManager != null)
	    {
	      // First pass: each stored preference not flagged do-not-activate whose id appears in
	      // channelsAll is added, in the map's iteration order, while the list is below
	      // channelsToActivateMax.
	      for (Integer key : channelPreferences.keySet())
	      {
	        WaveChannelModel channelPreference = channelPreferences.get(key.intValue());
	        if ((channelPreference != null) && (!channelPreference.getDoNotActivateOnSignin())) {
	          for (Enumeration channelInfos = channelsAll.elements(); channelInfos.hasMoreElements(); ) {
	            WtcpChannelInfo info = (WtcpChannelInfo)channelInfos.nextElement();
	            if ((info.id == channelPreference.getId()) && (mPreferredChannelsIdList.size() < channelsToActivateMax))
	            {
	              mPreferredChannelsIdList.addElement(WtcInt32.valueOf(key, true));
	              channelsToActivateMaxCounter--;
	            }
	          }
	        }
	      }
	      // Second pass fills the remaining slots from channelsAll in sorted order, taking
	      // channels not yet listed and not flagged do-not-activate, including channels with no
	      // preference at all. Example: with a maximum of 5 and three ids listed in the first
	      // pass, the counter is 2, so the first two unlisted sorted channels are added.
	      for (int i = 0; (channelsToActivateMaxCounter > 0) && (i < channelsAll.size()); i++) {
	        WtcpChannelInfo channelInfo = (WtcpChannelInfo)channelsAll.elementAt(i);
	        WtcInt32 channelId = new WtcInt32(channelInfo.id);
	        WaveChannelModel preferenceChannel = channelPreferences.get(channelId.value);
	        boolean doNotActivate = (preferenceChannel != null) && (preferenceChannel.getDoNotActivateOnSignin());
	        if ((mPreferredChannelsIdList.contains(channelId)) || (doNotActivate)) {
	          if (preferenceChannel == null)
	          {
	            WtcLog.info(TAG, new StringBuilder().append("<init>: getSelectedChannel(").append(channelId).append(") != null; mPreferredChannelsIdList.addElement(").append(channelId).append(")").toString());

	            mPreferredChannelsIdList.addElement(channelId);
	            channelsToActivateMaxCounter--;
	          }
	        }
	        else
	        {
	          WtcLog.info(TAG, new StringBuilder().append("<init>: getSelectedChannel(").append(channelId).append(") != null; mPreferredChannelsIdList.addElement(").append(channelId).append(")").toString());

	          mPreferredChannelsIdList.addElement(channelId);
	          channelsToActivateMaxCounter--;
	        }

	        // Hard stop at 16 entries, the same value as MAX_CHANNELS, whatever the configured
	        // maximum is.
	        if (mPreferredChannelsIdList.size() == 16)
	        {
	          break;
	        }
	      }
	    }
	    WtcLog.info(TAG, new StringBuilder().append("chaninit : mPreferredChannelsIdList = ").append(mPreferredChannelsIdList.size()).append(" ").append(mPreferredChannelsIdList).toString());
	    // Runs after the lists are built because the fallback choice reads mAllChannelInfosSorted.
	    validateSelectedChannel();
	  }

	  /**
	   * Returns the stored preference of the lowest-sorted known channel that has one, or null
	   * when none has one or the list is empty.
	   */
	  private WaveChannelModel findFirstPreferredChannel() {
	    WaveChannelModel retChan = null;
	    ChannelId: for (Enumeration channelInfos = mAllChannelInfosSorted.elements(); channelInfos.hasMoreElements(); ) {
	      WtcpChannelInfo channelInfo = (WtcpChannelInfo)channelInfos.nextElement();
	      int channelId = channelInfo.id;
	      retChan = mPreferences.getChannel(channelId);
	      if (retChan != null) {
	        break ChannelId;
	      }
	    }
	    return retChan;
	  }

	  /**
	   * Keeps the stored selection when there is one; otherwise it falls back to
	   * findFirstPreferredChannel. A non-null result is written back, so an existing selection is
	   * saved again unchanged, while a null fallback leaves the preferences untouched.
	   */
	  private void validateSelectedChannel() {
	    WtcLog.info(TAG, "+validateSelectedChannel()");

	    WaveChannelModel selectedChannel = mPreferences.getSelectedChannel();
	    if (selectedChannel == null)
	    {
	      selectedChannel = findFirstPreferredChannel();
	    }
	    WtcLog.info(TAG, new StringBuilder().append("validateSelectedChannel: selectedChannel=").append(selectedChannel).toString());

	    if (selectedChannel != null) {
	      mPreferences.setSelectedChannel(selectedChannel);
	    }

	    WtcLog.info(TAG, "-validateSelectedChannel()");
	  }

	  public WtcClientChannelManager getClientChannelManager() {
	    return mClientChannelManager;
	  }

	  /**
	   * Returns the transaction id from the channel's own activate call, or null when the client
	   * manager has no channel with this id. Local bookkeeping is updated before the request goes
	   * out, so a deactivation drops the channel from all three tracking structures before any
	   * confirmation arrives.
	   */
	  public Integer activate(int channelId, boolean on)
	  {
	    Integer transactionId = null;

	    WtcClientChannel channel = getChannel(channelId);
	    if (channel != null)
	    {
	      if (on) {
	        onChannelActivate(channel);
	      } else {
	        onChannelDeactivate(channelId);
	      }
	      transactionId = channel.activate(on);
	    }
	    return transactionId;
	  }

	  /**
	   * Channels already in the preferred list are not added again. Others are added only
	   * while the list is below the current maximum.
	   */
	  private void onChannelActivate(WtcClientChannel channel) {
	    WtcLog.info(TAG, new StringBuilder().append("onChannelActivate(").append(channel).append(")").toString());
	    WtcInt32 channelId = channel.getIdSession();
	    if (mPreferredChannelsIdList.contains(channelId)) {
	      WtcLog.warn(TAG, new StringBuilder().append("onChannelActivate: mPreferredChannelsIdList already contains channelId=").append(channelId).toString());
	    } else if (mPreferredChannelsIdList.size() < mPreferences.getChannelsToActivateMax()) {
	      WtcLog.info(TAG, new StringBuilder().append("onChannelActivate: mPreferredChannelsIdList.addElement(").append(channelId).append(")").toString());
	      mPreferredChannelsIdList.addElement(channelId);
	    }
	  }

	  /**
	   * Removes the first matching info from the sorted list, the id from the preferred list and
	   * the entry from the activated map, then revalidates the selected channel. A missing info
	   * entry is only logged, and the other removals still run.
	   */
	  private void onChannelDeactivate(int channelId)
	  {
	    WtcLog.info(TAG, new StringBuilder().append("onChannelDeactivate(").append(channelId).append(")").toString());
	    boolean removed = false;
	    for (Enumeration channelInfos = mAllChannelInfosSorted.elements(); channelInfos.hasMoreElements(); ) {
	      WtcpChannelInfo channelInfo = (WtcpChannelInfo)channelInfos.nextElement();
	      if (channelInfo.id == channelId) {
	        WtcLog.warn(TAG, new StringBuilder().append("onChannelDeactivate: mChannelsAllSorted.removeElement(").append(channelInfo).append(")").toString());
	        mAllChannelInfosSorted.removeElement(channelInfo);
	        removed = true;
	        break;
	      }
	    }
	    if (!removed) {
	      WtcLog.warn(TAG, new StringBuilder().append("onChannelDeactivate: channelId=").append(channelId).append(" not found in mChannelsAllSorted; ignoring").toString());
	    }

	    WtcLog.info(TAG, new StringBuilder().append("onChannelDeactivate: mPreferredChannelsIdList.removeElement(").append(channelId).append(")").toString());
	    mPreferredChannelsIdList.removeElement(WtcInt32.valueOf(channelId, true));
	    WtcLog.info(TAG, new StringBuilder().append("onChannelDeactivate: mActivatedChannels.remove(").append(channelId).append(")").toString());
	    mActivatedChannels.remove(Integer.valueOf(channelId));

	    validateSelectedChannel();
	  }

	  /**
	   * Handles a confirmed activation: the channel's info is added again and the list resorted.
	   * Unsolicited activations are also recorded as preferred, and the channel enters the
	   * activated map.
	   */
	  public void onChannelActivated(WaveSessionEvent.WaveSessionEventChannelActivated sessionEvent) {
	    boolean isUnsolicited = sessionEvent.isUnsolicited();
	    WtcLog.info(TAG, new StringBuilder().append("onChannelActivated: isUnsolicited=").append(isUnsolicited).toString());
	    WtcClientChannel channel = sessionEvent.mChannel;
	    WtcLog.info(TAG, new StringBuilder().append("onChannelActivated: channel=").append(channel).toString());

	    WtcpChannelInfo channelInfo = new WtcpChannelInfo(channel.getIdSession().value, channel.getFlags(), channel.getName());
	    WtcLog.info(TAG, new StringBuilder().append("onConfigChange: mChannelsAllSorted.addElement(").append(channelInfo).append(")").toString());
	    mAllChannelInfosSorted.addElement(channelInfo);
	    mAllChannelInfosSorted.sort();

	    if (isUnsolicited) {
	      onChannelActivate(channel);
	    }
	    WtcInt32 channelId = channel.getIdSession();
	    WtcLog.info(TAG, new StringBuilder().append("onChannelActivated: mActivatedChannels.put(").append(channelId).append(", ").append(channel).append(")").toString());

	    mActivatedChannels.put(Integer.valueOf(channelId.value), channel);

	    // Over the cap, the channel just added is turned off again. Example: with 16 active
	    // channels, a 17th activation raises the size to 17, so activate(id, false) removes it
	    // from the tracking structures and asks the channel to deactivate.
	    if (mActivatedChannels.size() > 16)
	    {
	      int channelIdToDeactivate = channelId.value;
	      activate(channelIdToDeactivate, false);
	    }
	  }

	  /**
	   * Shares its cleanup with activate(id, false), whether or not this client asked for the
	   * deactivation.
	   */
	  public void onChannelDeactivated(WaveSessionEvent.WaveSessionEventChannelDeactivated sessionEvent) {
	    boolean isUnsolicited = sessionEvent.isUnsolicited();
	    WtcLog.info(TAG, new StringBuilder().append("onChannelDeactivated: isUnsolicited=").append(isUnsolicited).toString());
	    WtcClientChannel channel = sessionEvent.mChannel;
	    WtcLog.info(TAG, new StringBuilder().append("onChannelDeactivated: channel=").append(channel).toString());
	    WtcInt32 channelId = channel.getIdSession();
	    onChannelDeactivate(channelId.value);
	  }

	  public void onConfigChange(WaveSessionEvent.WaveSessionEventConfigChange sessionEvent)
	  {
	    int channelId = sessionEvent.mChannelId;
	    int changeType = sessionEvent.mChangeType;

	    WtcLog.info(TAG, new StringBuilder().append("onConfigChange: changeType=").append(WtcpConstants.WtcpConfigChange.toString(changeType)).append(", channelId=").append(channelId).toString());

	    // Only the case logged as ChangedReactivateRequired changes state: it clears local
	    // tracking, requests activation again and refreshes the cached name. The other cases only
	    // log.
	    switch (changeType)
	    {
	    case 3:
	      WtcLog.info(TAG, new StringBuilder().append("onConfigChange: ChangedReactivateRequired: id=").append(channelId).toString());
	      onChannelDeactivate(channelId);
	      activate(channelId, true);
	      updateChannelNameInAllChannelsInfosSorted(channelId);
	      break;
	    case 1:
	      WtcLog.info(TAG, new StringBuilder().append("onConfigChange: ChannelAdded: id=").append(channelId).toString());
	      break;
	    case 2:
	      WtcLog.info(TAG, new StringBuilder().append("onConfigChange: ChannelRemoved: id=").append(channelId).toString());
	      break;
	    case 4:
	      WtcLog.info(TAG, new StringBuilder().append("onConfigChange: ChannelChangedReactivateNotRequired: id=").append(channelId).toString());
	    }

	    // Resorts for every change type, after any name update.
	    mAllChannelInfosSorted.sort();
	  }

	  /**
	   * Copies the client channel's current name into the first info with this id. Nothing happens
	   * when either the client channel or the info entry is missing.
	   */
	  public void updateChannelNameInAllChannelsInfosSorted(int channelId) {
	    WtcClientChannel channelChange = getChannel(channelId);
	    if (channelChange != null) {
	      for (Enumeration channelInfos = mAllChannelInfosSorted.elements(); channelInfos.hasMoreElements(); ) {
	        WtcpChannelInfo channelInfo = (WtcpChannelInfo)channelInfos.nextElement();
	        if (channelInfo.id == channelId) {
	          channelInfo.name = channelChange.getName();
	          break;
	        }
	      }
	    }
	  }

	  /**
	   * Sets the name on the client channel first, so the one-argument overload copies the new
	   * value into the sorted list.
	   */
	  public void updateChannelNameInAllChannelsInfosSorted(int channelId, String channelName)
	  {
	    WtcClientChannel channelChange = getChannel(channelId);
	    if (channelChange != null) {
	      channelChange.mName = channelName;
	      updateChannelNameInAllChannelsInfosSorted(channelId);
	    }
	  }

	  /**
	   * Returns a new list, truncated to the maximum as read at call time. Example: 10 stored ids
	   * and a maximum lowered to 6 yield the first 6.
	   */
	  public WtcpChannelIdList getPreferredChannelsIdList()
	  {
	    WtcpChannelIdList retList = new WtcpChannelIdList();
	    for (int i = 0; (i < mPreferredChannelsIdList.size()) && (i < mPreferences.getChannelsToActivateMax()); i++) {
	      retList.addElement(mPreferredChannelsIdList.elementAt(i));
	    }
	    return retList;
	  }

	  /**
	   * Hands out the internal list itself, so callers see later sorts and removals.
	   */
	  public WtcpChannelInfoList getAllChannelsInfosSorted()
	  {
	    return mAllChannelInfosSorted;
	  }

	  /**
	   * Null until isReady() has returned true; afterwards an enumeration over the map's current
	   * values.
	   */
	  public Enumeration<WtcClientChannel> getActivatedChannels() {
	    return mIsReady ? Collections.enumeration(mActivatedChannels.values()) : null;
	  }

	  public int getActivatedChannelsSize()
	  {
	    return mActivatedChannels.size();
	  }

	  public Enumeration<WtcClientChannel> getAllChannels() {
	    return mClientChannelManager.getChannels();
	  }

	  /**
	   * Collects all channels from the client manager into a list and keeps those that report
	   * muted.
	   */
	  public List<WtcClientChannel> getMutedChannels() {
	    List<WtcClientChannel> allChannels = Collections.list(getAllChannels());
	    List<WtcClientChannel> mutedChannels = new ArrayList<WtcClientChannel>();
	    for (WtcClientChannel channel : allChannels) {
	      if (channel.isMuted()) {
	        mutedChannels.add(channel);
	      }
	    }
	    return mutedChannels;
	  }

	  public WtcClientChannel getChannel(int idSession) {
	    return mClientChannelManager.getChannel(idSession);
	  }

	  /**
	   * Once mIsReady is true, later calls return at once without rechecking. Otherwise each
	   * preferred id known to the client manager must be activated, and its actual mute state must
	   * equal the stored one, with a missing preference counting as unmuted. Ids the client
	   * manager doesn't know are skipped, and the first mismatch stops the scan. An empty
	   * preferred list makes it ready at once.
	   */
	  public boolean isReady()
	  {
	    try {
	      WtcLog.info(TAG, "+isReady()");
	      if (!mIsReady) {
	        boolean isReady = true;
	        Map<Integer, WaveChannelModel> channelPreferences = mPreferences.getChannels();
	        if (mPreferredChannelsIdList != null) {
	          for (Enumeration channelInfos = mPreferredChannelsIdList.elements(); channelInfos.hasMoreElements(); ) {
	            int channelId = ((WtcInt32)channelInfos.nextElement()).value;
	            WtcClientChannel channel = mClientChannelManager.getChannel(channelId);
	            WaveChannelModel channelPreference = channelPreferences.get(channelId);
	            if (channel != null) {
	              WtcLog.info(TAG, new StringBuilder().append("isReady: Checking channelPreference=").append(channelPreference).toString());
	              if (!channel.isActivated()) {
	                WtcLog.warn(TAG, new StringBuilder().append("isReady: channelId=").append(channelId).append(" not activated; isReady=false").toString());

	                isReady = false;
	                break;
	              }

	              boolean mutedPreference = (channelPreference != null) && (channelPreference.getIsMuted());
	              boolean mutedActual = channel.isMuted();
	              if (mutedActual != mutedPreference) {
	                WtcLog.warn(TAG, new StringBuilder().append("isReady: channelId=").append(channelId).append(" mutedActual(").append(mutedActual).append(") != mutedPreference(").append(mutedPreference).append("); ; isReady=false").toString());

	                isReady = false;
	                break;
	              }

	              WtcLog.info(TAG, new StringBuilder().append("isReady: channelId=").append(channelId).append(" READY").toString());
	            }
	          }
	        }
	        mIsReady = isReady;
	      }

	      return mIsReady;
	    } finally {
	      WtcLog.info(TAG, new StringBuilder().append("-isReady() return ").append(mIsReady).toString());
	    }
	  }

	  /**
	   * Mutes only the preferred ids and leaves the stored mute preferences as they are, so
	   * restoreChannelMuteStatesFromPreferences can bring them back.
	   */
	  public void muteAllChannelsWithoutSaving() {
	    WtcLog.info(TAG, "muteAllChannelsWithoutSaving()");
	    mClientChannelManager.mute(mPreferredChannelsIdList, true);
	  }

	  /**
	   * Collects every activated client channel whose stored preference is muted and passes that
	   * list, with the argument 2, to the client manager's mute. Channels without a preference are
	   * not included.
	   */
	  public void restoreChannelMuteStatesFromPreferences() {
	    WtcpChannelIdList channelsToRestoreMutes = new WtcpChannelIdList();
	    WtcClientChannel[] clientChannels = mClientChannelManager.getAllChannelsListCopy();
	    for (int i = 0; i < clientChannels.length; i++)
	    {
	      WtcClientChannel clientChannel = clientChannels[i];
	      if (clientChannel.isActivated()) {
	        WaveChannelModel waveChannelModel = mPreferences.getChannel(clientChannel.getIdSession().value);
	        if ((waveChannelModel != null) && (waveChannelModel.getIsMuted())) {
	          channelsToRestoreMutes.addElement(clientChannel.getIdSession());
	        }
	      }
	    }
	    WtcLog.info(TAG, new StringBuilder().append("restoreChannelMuteStatesFromPreferences: channelsToRestoreMutes=").append(channelsToRestoreMutes).toString());
	    mClientChannelManager.mute(channelsToRestoreMutes, 2);
	  }
	}
