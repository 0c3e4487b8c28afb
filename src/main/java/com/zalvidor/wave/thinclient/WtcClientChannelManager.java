/*
 * Keeps the client's channels keyed by session id, turns activate, talk and mute calls into
 * requests on WtcClient, and applies the server's replies back onto each channel's state. On the
 * way out, the public overloads reduce to an id list plus an operation type.
 * doChannelOperationRequest then marks channels as turning on or off and sends the complete
 * resulting set. On the way in, onChannelOperation settles those pending states per channel from
 * an error dictionary, calls the listener, and may send follow-up mute requests. onConfigChange
 * adds channels, which are queued for one batched activation on the main looper, or removes them;
 * all shared channel state is guarded by locking mChannelsAll.
 */
package com.zalvidor.wave.thinclient;

import android.os.Handler;
import android.os.Looper;

import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.protocol.WtcpConstants;
import com.zalvidor.wave.thinclient.protocol.headers.WtcpControlHeader;
import com.zalvidor.wave.thinclient.protocol.types.WtcpChannelActivity;
import com.zalvidor.wave.thinclient.protocol.types.WtcpChannelIdErrorDictionary;
import com.zalvidor.wave.thinclient.protocol.types.WtcpChannelIdList;
import com.zalvidor.wave.thinclient.protocol.types.WtcpChannelInfo;
import com.zalvidor.wave.thinclient.protocol.types.WtcpChannelInfoList;
import com.zalvidor.wave.thinclient.protocol.types.WtcpErrorCode;
import com.zalvidor.wave.thinclient.protocol.types.WtcpKeyValueList;
import com.zalvidor.wave.thinclient.protocol.types.WtcpStringList;
import com.zalvidor.wave.thinclient.util.WtcInt32;
import com.zalvidor.wave.thinclient.util.WtcIntegerObjectMapPlatform;
import com.zalvidor.wave.thinclient.util.WtcString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

public class WtcClientChannelManager {
	/**
	 * Tag for log lines about activation, kept apart from TAG so activation traffic can be
	 * filtered on its own.
	 */
	private final static String CHANNEL_ACTIVATION_TAG = "CHANNEL_ACTIVATION_TAG";
    private static final String TAG = WtcLog.TAG(WtcClientChannelManager.class);
    private final static boolean VERBOSE_LOG = false;
    /**
     * Public, mutable flag. When set, each activation that onChannelOperation confirms queues a
     * mute ON request for that channel, and channels added by onConfigChange are muted when
     * created.
     */
    public boolean AUTO_MUTE_CHANNELS = false;
    /**
     * Delay in milliseconds between the last channel added by a config change and the batched
     * activation request; each new addition restarts it.
     */
    private final static int CONFIG_CHANGE_TIMEOUT = 2000;
    /**
     * Single wildcard key, used by getChannelProperties when the caller names no keys.
     */
    public static final String[] CHANNEL_PROPERTIES_ALL = new String[] { "*" };
	/**
	 * Channels confirmed as activated while a listener was present, keyed by session id and capped
	 * at 16 entries; onConfigChange skips queuing ids already here, and each deactivation removes
	 * its entry.
	 */
	private final Hashtable activatedChannels = new Hashtable();
	/**
	 * Channels removed by a config change while still activated. They stay in mChannelsAll until
	 * onChannelOperation handles their deactivation, which then drops them from both tables and
	 * reports isDeleting as true.
	 */
	private final Hashtable channelsToBeRemoved = new Hashtable();
    /**
     * Channels added by config change that are waiting for the batched activation; the runnable
     * replaces this with a fresh list after sending.
     */
    private ArrayList<WtcClientChannel> channelsToActivate = new ArrayList<WtcClientChannel>();

	/**
	 * Bound to the main looper, so the batch runnable always runs on the main thread, whichever
	 * thread posted it.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mChannelsToActivateRunnable = new Runnable() {
        @Override
        public void run() {
            // Clears any other pending post of this runnable so the same batch is not sent twice.
            mHandler.removeCallbacks(mChannelsToActivateRunnable);
            // Copies the queued channels' session id values in queue order into a plain array for
            // the request.
            int[] activateChannels = new int[channelsToActivate.size()];
            for (int i = 0; i < channelsToActivate.size(); i++) {
               activateChannels[i] = channelsToActivate.get(i).getIdSession().value;
            }
            //activate channels
            WtcLog.info(CHANNEL_ACTIVATION_TAG, "mChannelsToActivateRunnable(): activateChannels: " + Arrays.toString(activateChannels));
            // Passing true maps to ON, so only queued channels that are not already activating or
            // active are added, within the 16-entry cap; the request still carries every active
            // id.
            activate(new WtcpChannelIdList(activateChannels), true);
            //init again
            channelsToActivate = new ArrayList<WtcClientChannel>();
        }
    };

    private final WtcClient mClient;
    /**
     * Every known channel keyed by session id; this table also serves as the lock object for all
     * channel state in the class.
     */
    private final Hashtable<WtcInt32, WtcClientChannel> mChannelsAll;
    /**
     * Ids whose talk was last requested or kept on. Each talk request rebuilds it, and talk stops,
     * deactivations and removals trim it; isTalkingOnAnyChannel reads it.
     */
    private final WtcpChannelIdList mChannelsPttOningOrOn;

	/**
	 * Builds one WtcClientChannel per entry of the initial info list; a null list leaves the table
	 * empty until onConfigChange adds channels.
	 */
	public WtcClientChannelManager(WtcClient client, WtcpChannelInfoList channels) {
		if (client == null) throw new IllegalArgumentException("client cannot be null");
		mClient = client;
		mChannelsAll = new Hashtable<WtcInt32, WtcClientChannel>();
		mChannelsPttOningOrOn = new WtcpChannelIdList();

		if (channels != null) {
			final Enumeration e = channels.elements();
			while (e.hasMoreElements()) {
				final WtcpChannelInfo channelInfo = (WtcpChannelInfo) e.nextElement();
				final WtcClientChannel channel = new WtcClientChannel(this, channelInfo);
				// Keyed with the same WtcInt32.valueOf(id, true) conversion that getChannel(int)
				// uses for lookups.
				mChannelsAll.put(WtcInt32.valueOf(channelInfo.id, true), channel);
			}
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append('{');
		// The lock is held across the size and the walk, so code that changes the table under the
		// same lock cannot slip in between them.
		synchronized (mChannelsAll) {
			sb.append("mChannelsAll(").append(mChannelsAll.size()).append(")=");
			final Enumeration channelsList = getChannels();
			sb.append('[');
			while (channelsList.hasMoreElements()) {
				sb.append(channelsList.nextElement());
				if (channelsList.hasMoreElements()) {
					sb.append(", ");
				}
			}
			sb.append(']');
		}
		sb.append('}');
		return sb.toString();
	}

	public Enumeration getChannels() {
		synchronized (mChannelsAll) {
			return mChannelsAll.elements();
		}
	}

	public boolean isTalkingOnAnyChannel() {
		synchronized (mChannelsAll) {
			return mChannelsPttOningOrOn.size() > 0;
		}
	}

	/**
	 * Builds a fresh list holding every channel's session id, whether or not the channel is
	 * active.
	 */
	public WtcpChannelIdList getChannelIds() {
		synchronized (mChannelsAll) {
			final WtcpChannelIdList channelIds = new WtcpChannelIdList();
			final Enumeration channels = mChannelsAll.elements();
			while (channels.hasMoreElements()) {
				channelIds.addElement(((WtcClientChannel) channels.nextElement()).getIdSession());
			}
			return channelIds;
		}
	}

	public WtcClientChannel getChannel(int id) {
		return getChannel(WtcInt32.valueOf(id, true));
	}

	/**
	 * Returns null for an unknown id, unlike the name overload below, which throws.
	 */
	public WtcClientChannel getChannel(WtcInt32 id) {
		synchronized (mChannelsAll) {
			return mChannelsAll.get(id);
		}
	}

	/**
	 * Matches names case-insensitively and returns the first hit in table order when names repeat;
	 * throws NoSuchElementException when nothing matches.
	 */
	public WtcClientChannel getChannel(String name) throws NoSuchElementException {
		synchronized (mChannelsAll) {
			final Enumeration channels = mChannelsAll.elements();
			while (channels.hasMoreElements()) {
				WtcClientChannel channel = (WtcClientChannel) channels.nextElement();
				if (channel.getName().equalsIgnoreCase(name)) {
					return channel;
				}
			}
			throw new NoSuchElementException();
		}
	}

	private WtcpChannelIdList createChannelIdList(WtcInt32 id) {
		final WtcpChannelIdList list = new WtcpChannelIdList();
		list.addElement(id);
		return list;
	}

	/**
	 * Collects the ids of channels whose isActivated() reports true; the list is empty when none
	 * are active.
	 */
	private WtcpChannelIdList createChannelIdListForAllActiveChannels() {
		final WtcpChannelIdList ids = new WtcpChannelIdList();
		final Enumeration activeChannels = mChannelsAll.elements();
		if (activeChannels != null) {
			while (activeChannels.hasMoreElements()) {
				final WtcClientChannel channel = (WtcClientChannel) activeChannels.nextElement();
				if (channel != null && channel.isActivated()) {
					ids.addElement(channel.getIdSession());
				}
			}
		}
		return ids;

	}

	/**
	 * Across these overloads, true maps to ON and false maps to OFF, and int op types pass through
	 * unchanged; every path ends in doChannelOperationRequest and returns the Integer from the
	 * WtcClient call.
	 */
	public Integer activate(int channelId, boolean on) {
		return activate(WtcInt32.valueOf(channelId, true), !on ? ChannelOperationType.OFF : ChannelOperationType.ON);
	}

	public Integer activate(int channelId, int opType) {
		return activate(WtcInt32.valueOf(channelId, true), opType);
	}

	public Integer activate(WtcInt32 channelId, boolean on) {
		return activate(channelId, !on ? ChannelOperationType.OFF : ChannelOperationType.ON);
	}

	public Integer activate(WtcInt32 channelId, int opType) {
		return activate(createChannelIdList(channelId), opType);
	}

	public Integer activate(WtcpChannelIdList channelIds, boolean on) {
		return activate(channelIds, !on ? ChannelOperationType.OFF : ChannelOperationType.ON);
	}

	public Integer activate(WtcpChannelIdList channelIds, int opType) {
		// op code 10: channel activate
		return doChannelOperationRequest(channelIds, 10, opType);
	}

	/**
	 * Same overload shape as activate, ending in the talk request.
	 */
	public Integer talk(int channelId, boolean on) {
		return talk(WtcInt32.valueOf(channelId, true), !on ? ChannelOperationType.OFF : ChannelOperationType.ON);
	}

	public Integer talk(int channelId, int opType) {
		return talk(WtcInt32.valueOf(channelId, true), opType);
	}

	public Integer talk(WtcInt32 channelId, boolean on) {
		return talk(channelId, !on ? ChannelOperationType.OFF : ChannelOperationType.ON);
	}

	public Integer talk(WtcInt32 channelId, int opType) {
		return talk(createChannelIdList(channelId), opType);
	}

	public Integer talk(WtcpChannelIdList channelIds, boolean on) {
		return talk(channelIds, !on ? ChannelOperationType.OFF : ChannelOperationType.ON);
	}

	public Integer talk(WtcpChannelIdList channelIds, int opType) {
		// op code 13: channel talk
		return doChannelOperationRequest(channelIds, 13, opType);
	}

	/**
	 * Same overload shape as activate, ending in the mute request.
	 */
	public Integer mute(int channelId, boolean on) {
		return mute(WtcInt32.valueOf(channelId, true), !on ? ChannelOperationType.OFF : ChannelOperationType.ON);
	}

	public Integer mute(int channelId, int opType) {
		return mute(WtcInt32.valueOf(channelId, true), opType);
	}

	public Integer mute(WtcInt32 channelId, boolean on) {
		return mute(channelId, !on ? ChannelOperationType.OFF : ChannelOperationType.ON);
	}

	public Integer mute(WtcInt32 channelId, int opType) {
		return mute(createChannelIdList(channelId), opType);
	}

	/**
	 * Only currently activated channels are listed. With none active the list is empty, and OFF
	 * with an empty list sets every channel's mute to offing in doChannelOperationRequest.
	 */
	public Integer muteAllActiveChannels(boolean on) {
		return mute(createChannelIdListForAllActiveChannels(), on ? ChannelOperationType.ON : ChannelOperationType.OFF);
	}

	public Integer mute(WtcpChannelIdList channelIds, boolean on) {
		return mute(channelIds, !on ? ChannelOperationType.OFF : ChannelOperationType.ON);
	}

	public Integer mute(WtcpChannelIdList channelIds, int opType) {
		// op code 14: channel mute
		return doChannelOperationRequest(channelIds, 14, opType);
	}

	/**
	 * Updates each channel's pending state for the op code and type, then sends one request to the
	 * client. Activation sends the full resulting active set. Talk and mute send every id that
	 * should be on afterwards, not just the ids in channelIds. An op code other than 10, 13 or 14
	 * changes nothing and returns null.
	 */
	protected Integer doChannelOperationRequest(WtcpChannelIdList channelIds, int opCode, int opType) {
		try {
			WtcLog.debug(TAG, "+doChannelOperationRequest(" + channelIds + ", " + WtcpConstants.WtcpOpCode.toString(opCode) + ", "
			        + ChannelOperationType.toString(opType) + ")");
			synchronized (mChannelsAll) {
				// A null list is treated as empty: ON then matches nothing, while OFF for talk or
				// mute applies to every channel.
				if (channelIds == null) {
					channelIds = new WtcpChannelIdList();
				}

				switch (opCode) {
				    case 13:
					    // The talk list is cleared because the loop below adds back every channel
					    // that stays requested or still talking.
					    mChannelsPttOningOrOn.removeAllElements();
					    break;
				    case 10:
					    break;
				    case 14:
					    break;
				}

				// Splits all channels by their mActive state; a channel that is turning off counts
				// as inactive, so it can be requested again.
				WtcpChannelIdList activatingOrActivatedChannelIds = new WtcpChannelIdList();
				WtcpChannelIdList inactiveChannelIds = new WtcpChannelIdList();
				for (Enumeration e = mChannelsAll.elements(); e.hasMoreElements();) {
					final WtcClientChannel c = (WtcClientChannel) e.nextElement();
					if (c.mActive.isOningOrOn() && !c.mActive.isOffing()) {
						activatingOrActivatedChannelIds.addElement(new WtcInt32(c.getIdSession().value));
					} else {
						inactiveChannelIds.addElement(new WtcInt32(c.getIdSession().value));
					}
				}

				// Complete set of talk or mute ids for the request, including channels that were
				// already on and are not being changed.
				WtcpChannelIdList channelsRequest = new WtcpChannelIdList();
				for (Enumeration e = mChannelsAll.elements(); e.hasMoreElements();) {
					final WtcClientChannel c = (WtcClientChannel) e.nextElement();
					final WtcInt32 channelId = c.getIdSession();
					switch (opCode) {
					    case 10:
						    switch (opType) {
						        case ChannelOperationType.ON:

							        if (channelIds.contains(channelId)) {
								        // A listed channel becomes oning only if it is inactive
								        // and fewer than 16 are active. For example, with 16
								        // active a 17th listed id is left unchanged and is not
								        // sent.
								        if (!activatingOrActivatedChannelIds.contains(channelId) && inactiveChannelIds.contains(channelId) && activatingOrActivatedChannelIds.size() < 16) {
									        c.mActive.setOning();
									        activatingOrActivatedChannelIds.addElement(channelId);
								        }
							        }
							        break;
						        case ChannelOperationType.OFF:
							        if (channelIds.contains(channelId)) {
								        // Only channels currently in the active list are set
								        // offing and dropped from it, so turning off an inactive
								        // channel changes nothing.
								        if (activatingOrActivatedChannelIds.contains(channelId)) {
									        c.mActive.setOffing();
									        activatingOrActivatedChannelIds.removeElement(channelId);
								        }
							        }
							        break;
						        case ChannelOperationType.ABSOLUTE:
							        // ABSOLUTE toggles each listed channel: an inactive one
							        // becomes oning if there is room, and an active one becomes
							        // offing. Unlisted channels are untouched.
							        if (channelIds.contains(channelId) && !activatingOrActivatedChannelIds.contains(channelId) && activatingOrActivatedChannelIds.size() < 16) {
								        c.mActive.setOning();
								        activatingOrActivatedChannelIds.addElement(channelId);
							        } else {
								        if (channelIds.contains(channelId) && activatingOrActivatedChannelIds.contains(channelId)) {
									        c.mActive.setOffing();
									        activatingOrActivatedChannelIds.removeElement(channelId);
								        }
							        }
							        break;
					        }
					        break;
					    case 13:
						    switch (opType) {
						        case ChannelOperationType.ON:
							        // Listed channels start talking, and others that are talking
							        // and not offing stay in the request. For example, talking on
							        // 3 followed by ON for 5 sends both 3 and 5, in table order.
							        if (channelIds.contains(channelId)) {
								        c.mPtt.setOning();
								        channelsRequest.addElement(channelId);
								        mChannelsPttOningOrOn.addElement(channelId);
							        } else {
							        	if(c.mPtt.isOningOrOn() && !c.mPtt.isOffing()){
								        	channelsRequest.addElement(channelId);
								        	mChannelsPttOningOrOn.addElement(channelId);
							        	}
							        }
							        break;
						        case ChannelOperationType.OFF:
							        // An empty list stops talk on every channel; otherwise only
							        // the listed channels go offing, and still-talking others are
							        // re-sent.
							        if (channelIds.size() == 0 || channelIds.contains(channelId)) {
								        c.mPtt.setOffing();
							        } else {
									    if(c.mPtt.isOningOrOn() && !c.mPtt.isOffing()){
										    channelsRequest.addElement(channelId);	
										    mChannelsPttOningOrOn.addElement(channelId);
									    }
							        }
							        break;
						        case ChannelOperationType.ABSOLUTE:
							        // Only the listed channels end up talking; every other channel
							        // is set offing, even one that was not talking.
							        if (channelIds.contains(channelId)) {
								        c.mPtt.setOning();
								        channelsRequest.addElement(channelId);
								        mChannelsPttOningOrOn.addElement(channelId);
							        } else {
								        c.mPtt.setOffing();
							        }
							        break;
					        }
					        break;
					    case 14:
						    switch (opType) {
						        // Mute follows the same rules as talk but does not touch the talk
						        // list.
						        case ChannelOperationType.ON:
							        if (channelIds.contains(channelId)) {
								        c.mMute.setOning();
								        channelsRequest.addElement(channelId);
							        } else {
									    if(c.mMute.isOningOrOn() && !c.mMute.isOffing()){
								        	channelsRequest.addElement(channelId);
									    }
							        }
							        break;
						        case ChannelOperationType.OFF:
							        if (channelIds.size() == 0 || channelIds.contains(channelId)) {
								        c.mMute.setOffing();
							        } else {
									    if(c.mMute.isOningOrOn() && !c.mMute.isOffing()){
								        	channelsRequest.addElement(channelId);
									    }
							        }
							        break;
						        case ChannelOperationType.ABSOLUTE:
							        if (channelIds.contains(channelId)) {
								        c.mMute.setOning();
								        channelsRequest.addElement(channelId);
							        } else {
								        c.mMute.setOffing();
							        }
							        break;
						    }
						    break;
					}
				}

				// For activation the request carries the active list after the updates, so turning
				// one channel off sends the ids that remain active.
				switch (opCode) {
				    case 10:
					    WtcLog.info(CHANNEL_ACTIVATION_TAG, "SendChannelSetActive: " + activatingOrActivatedChannelIds);
					    return mClient.channelsSetActive(activatingOrActivatedChannelIds);
				    case 13:
					    return mClient.channelsPushToTalk(channelsRequest);
				    case 14:
					    return mClient.channelsMute(channelsRequest);
				    default:
					    return null;
				}
			}
		} finally {
			// Runs even when the request throws, so every entry log line gets a matching exit
			// line.
			WtcLog.debug(TAG, "-doChannelOperationRequest(" + channelIds + ", " + WtcpConstants.WtcpOpCode.toString(opCode) + ", "
			        + ChannelOperationType.toString(opType) + ")");
		}
	}

	/**
	 * Settles each channel against one reply or unsolicited message. An OK entry turns the channel
	 * on, and a non-OK entry turns it off with that error. A channel missing from the dictionary
	 * is turned off only if it was offing or the message is unsolicited. Returns a map from op
	 * code to transaction id for follow-up requests, or null when none were sent.
	 */
	protected WtcIntegerObjectMapPlatform onChannelOperation(WtcClient client, WtcClientListener listener, WtcpControlHeader controlHeader, WtcpChannelIdErrorDictionary channelIdErrors) {
		try {
			WtcLog.debug(TAG, "+onChannelOperation: controlHeader=" + controlHeader + ", channelIdErrors=" + channelIdErrors);
			final WtcIntegerObjectMapPlatform allAutoOpChannelIds = new WtcIntegerObjectMapPlatform();
			synchronized (mChannelsAll) {
				final int transactionId = controlHeader.transactionId;
				final int opCode = controlHeader.getOpCode();
				final int opType = controlHeader.getOpType();
				final boolean isUnsolicited = controlHeader.isUnsolicited();
				if (isUnsolicited) {
					WtcLog.info(TAG, "RX UNSOLICITED " + WtcpConstants.WtcpOpCode.toString(opCode));
				}

				// Read once, so a whole reply sees one value even if the public flag changes
				// during the loop.
				final boolean autoMuteOn = AUTO_MUTE_CHANNELS;

				// The whole table is walked, not just the dictionary keys, because channels
				// missing from the dictionary need the implicit-off handling below.
				for (Enumeration e = mChannelsAll.elements(); e.hasMoreElements();) {
					final WtcClientChannel channel = (WtcClientChannel) e.nextElement();
					final WtcInt32 channelId = channel.getIdSession();
					final WtcpErrorCode errorCode = channelIdErrors.get(channelId);
					final boolean gotError = errorCode != null;
					if (gotError) {
						if (errorCode.isOK()) {
							switch (opCode) {
							    case 10:
								    if (autoMuteOn) {
									    // Follow-up mute ids are gathered under op code 14 and
									    // sent only after the lock is released.
									    WtcpChannelIdList autoOpChannelIds = (WtcpChannelIdList) allAutoOpChannelIds.get(14);
									    if (autoOpChannelIds == null) {
										    autoOpChannelIds = new WtcpChannelIdList();
									    }
									    autoOpChannelIds.addElement(channelId);
									    allAutoOpChannelIds.put(14, autoOpChannelIds);
								    }
								    final boolean activateWasOn = channel.mActive.setOn(true);
								    // The listener hears about an activation only when setOn
								    // returns false, so a repeated confirmation fires no second
								    // callback.
								    if (!activateWasOn && listener != null) {
									    // Recorded only while below the 16-entry cap; ids that are
									    // already present are not added again.
									    if (!activatedChannels.containsKey(channelId) && activatedChannels.size() < 16) {
										    activatedChannels.put(channelId, channel);
									    }
									    listener.onChannelActivated(client, opType, transactionId, channel);
								    }
								    break;
							    case 13:
								    final boolean talkWasOn = channel.mPtt.setOn(true);
								    final boolean channelRequested = mChannelsPttOningOrOn.contains(channelId);

								    if (!talkWasOn) {
									    // An OK talk reply for a channel no longer in the talk
									    // list (for example, one dropped by a newer talk request)
									    // is not reported and is forced to offing.
									    if (channelRequested) {
										    if (listener != null) {
											    listener.onChannelTalkStarted(client, opType, transactionId, channel);
										    }
									    } else {
										    WtcLog.info(TAG, "channel " + channelId + " is neither on nor onning, forcing offing");
											channel.mPtt.setOffing();
									    }
								    }
								    break;
							    case 14:
								    final boolean muteWasOn = channel.mMute.setOn(true);
								    if (!muteWasOn && listener != null) {
									    listener.onChannelMuteOn(client, opType, transactionId, channel);
								    }
								    break;
							}
						} else {
							switch (controlHeader.getOpCode()) {
							    case 10:
								    // A failed activation also drops the channel from the talk
								    // list, since talking needs an active channel.
								    mChannelsPttOningOrOn.removeElement(channelId);
								    channel.mActive.setOn(false);
								    if (listener != null) {
									    boolean isDeleting = false;
									    if (activatedChannels.containsKey(channelId)) {
										    activatedChannels.remove(channelId);
									    }
									    // Completes a removal that onConfigChange deferred: the
									    // channel leaves both tables and the listener is told
									    // isDeleting is true.
									    if (mChannelsAll.containsKey(channelId)) {
									    	if (channelsToBeRemoved.containsKey(channelId)) {
										        isDeleting = true;
										        channelsToBeRemoved.remove(channelId);
										        mChannelsAll.remove(channelId);
									    	}
									    }
									    listener.onChannelDeactivated(client, opType, transactionId, channel, errorCode, isDeleting);
								    }
								    break;
							    case 13:
								    mChannelsPttOningOrOn.removeElement(channelId);
								    channel.mPtt.setOn(false);
								    if (listener != null) {
									    listener.onChannelTalkStopped(client, opType, transactionId, channel, errorCode);
								    }
								    break;
							    case 14:
								    channel.mMute.setOn(false);
								    if (listener != null) {
									    listener.onChannelMuteOff(client, opType, transactionId, channel, errorCode);
								    }
								    break;
							}
						}
					} else {
						switch (opCode) {
						    case 10:
							    // Missing from an unsolicited activation message means inactive.
							    // For example, an unsolicited message listing only channel 4 turns
							    // 4 on and reports every other channel deactivated, including ones
							    // that were not active.
							    if (channel.mActive.isOffing() || isUnsolicited) {
								    channel.mActive.setOn(false);
								    mChannelsPttOningOrOn.removeElement(channelId);
								    if (listener != null) {
									    boolean isDeleting = false;
									    if (activatedChannels.containsKey(channelId)) {
										    activatedChannels.remove(channelId);
									    }
									    if (mChannelsAll.containsKey(channelId)) {
									    	if (channelsToBeRemoved.containsKey(channelId)) {
										        isDeleting = true;
										        channelsToBeRemoved.remove(channelId);
										        mChannelsAll.remove(channelId);
									    	}
									    }
									    listener.onChannelDeactivated(client, opType, transactionId, channel, WtcpErrorCode.OK, isDeleting);
								    }
							    }
							    break;
						    case 13:
							    // A talk reply that omits a channel ends talk there only if that
							    // channel was offing, or if the message is unsolicited.
							    if (channel.mPtt.isOffing() || isUnsolicited) {
								    channel.mPtt.setOn(false);
								    mChannelsPttOningOrOn.removeElement(channelId);
								    if (listener != null) {
									    listener.onChannelTalkStopped(client, opType, transactionId, channel, WtcpErrorCode.OK);
								    }
							    }
							    break;
						    case 14:
							    if (channel.mMute.isOffing() || isUnsolicited) {
								    channel.mMute.setOn(false);
								    if (listener != null) {
									    listener.onChannelMuteOff(client, opType, transactionId, channel, WtcpErrorCode.OK);
								    }
							    }
							    break;
						}
					}
				}
			}

			// Follow-up requests are sent outside the synchronized block;
			// doChannelOperationRequest takes the lock again itself.
			WtcIntegerObjectMapPlatform allAutoOpTransactionIds = null;
			if (allAutoOpChannelIds.size() > 0) {
				allAutoOpTransactionIds = new WtcIntegerObjectMapPlatform();
				for (Enumeration opCodeEnum = allAutoOpChannelIds.keys(); opCodeEnum.hasMoreElements();) {
					final int autoOpCode = ((Integer) opCodeEnum.nextElement()).intValue();
					final WtcpChannelIdList autoOpChannelIds = (WtcpChannelIdList) allAutoOpChannelIds.get(autoOpCode);
					switch (autoOpCode) {
					    case 14:
						    // Sent as mute ON, which keeps channels that are already muted in the
						    // request and adds the newly activated ones.
						    Integer autoOpTransactionId = doChannelOperationRequest(autoOpChannelIds, autoOpCode, ChannelOperationType.ON);
						    allAutoOpTransactionIds.put(autoOpCode, autoOpTransactionId);
						    break;
					}
				}
			}
			return allAutoOpTransactionIds;
		} finally {
			WtcLog.debug(TAG, "-onChannelOperation: controlHeader=" + controlHeader + ", channelIdErrors=" + channelIdErrors);
		}
	}

	public Integer getChannelProperty(WtcInt32 channelId, String key) {
		// A null or empty key becomes a null array, which the next overload turns into the
		// wildcard request.
		return getChannelProperties(channelId, WtcString.isNullOrEmpty(key) ? null : new String[] { key });
	}

	public Integer getChannelProperties(WtcInt32 channelId, String[] keys) {
		return getChannelProperties(channelId, new WtcpStringList(keys == null ? CHANNEL_PROPERTIES_ALL : keys));
	}

	public Integer getChannelProperties(WtcInt32 channelId, WtcpStringList keys) {
		return mClient.channelPropertiesGet(channelId, keys);
	}

	public Integer setChannelProperty(WtcInt32 channelId, String key, String value) {
		if (WtcString.isNullOrEmpty(key)) {
			throw new IllegalArgumentException("key cannot be null or empty");
		}
		final WtcpKeyValueList properties = new WtcpKeyValueList();
		// A null or empty value is sent as an empty string; only the key is required.
		properties.put(key, WtcString.isNullOrEmpty(value) ? "" : value);
		return setChannelProperties(channelId, properties);
	}

	public Integer setChannelProperties(WtcInt32 channelId, WtcpKeyValueList properties) {
		return mClient.channelPropertiesSet(channelId, properties);
	}

	/**
	 * Properties for an unknown channel id are dropped without a listener call.
	 */
	public void onChannelPropertiesGet(WtcClient client, WtcClientListener listener, WtcpControlHeader controlHeader, int channelId, WtcpKeyValueList keyValues) {
		WtcLog.debug(TAG, "onChannelPropertiesGet: controlHeader=" + controlHeader + ", channelId=" + channelId + ", keyValues=" + keyValues);
		final WtcClientChannel channel = getChannel(channelId);
		if (channel != null) {
			channel.updateProperties(keyValues);
			WtcLog.info(TAG, "onChannelPropertiesGet: " + this);
			if (listener != null) {
				listener.onChannelPropertiesGet(client, controlHeader.getOpType(), controlHeader.transactionId, channel, keyValues);
			}
		}
    }

	public void onChannelPropertiesGet(WtcClient client, WtcClientListener listener, WtcpControlHeader controlHeader, int channelId, WtcpErrorCode errorCode) {
		WtcLog.debug(TAG, "onChannelPropertiesGetError: channelId=" + channelId + ", errorCode=" + errorCode);
		// The channel may be null for an unknown id; the listener is still called with it.
		final WtcClientChannel channel = getChannel(channelId);
		if (listener != null) {
			listener.onChannelPropertiesGetError(client, controlHeader.getOpType(), controlHeader.transactionId, channel, errorCode);
		}
	}

	public void onChannelPropertiesSet(WtcClient client, WtcClientListener listener, WtcpControlHeader controlHeader, int channelId, WtcpErrorCode errorCode) {
		WtcLog.debug(TAG, "onChannelPropertiesSet: channelId=" + channelId + ", errorCode=" + errorCode);
		// The channel may be null here as well; the listener is called regardless.
		final WtcClientChannel channel = getChannel(channelId);
		if (listener != null) {
			listener.onChannelPropertiesSet(client, controlHeader.getOpType(), controlHeader.transactionId, channel, errorCode);
		}
	}

	/**
	 * Activity for an unknown channel is ignored. Otherwise the channel is updated first, then the
	 * detailed listener overload is tried, and the flags-and-endpoints overload is called only if
	 * that one returns false.
	 */
	public void onChannelActivity(WtcClient client, WtcClientListener listener, WtcpControlHeader controlHeader, WtcpChannelActivity channelActivity) {
		final int channelId = channelActivity.channelId;
		final WtcClientChannel channel = getChannel(channelId);
		if (channel == null) {
			return;
		}
		channel.updateActivity(channelActivity.channelFlags, channelActivity.endpointCount, channelActivity.activityEndpoints);
		if (listener != null) {
			if (!listener.onChannelActivity(client, controlHeader.getOpType(), controlHeader.transactionId, channel, channelActivity)) {
				listener.onChannelActivity(client, controlHeader.getOpType(), controlHeader.transactionId, channel, channelActivity.channelFlags, channelActivity.activityEndpoints);
			}
		}
	}

	public void onChannelActivity(WtcClient client, WtcClientListener listener, WtcpControlHeader controlHeader, WtcpErrorCode errorCode) {
		WtcLog.debug(TAG, "onChannelActivity: controlHeader=" + controlHeader + ", errorCode=" + errorCode);
		if (listener != null) {
			listener.onChannelActivityError(client, controlHeader.getOpType(), controlHeader.transactionId, errorCode);
		}
	}

	/**
	 * Change type 1 adds a channel and 2 removes one; any other type changes nothing here but is
	 * still passed to the listener.
	 */
	public void onConfigChange(WtcClient client, WtcClientListener listener, WtcpControlHeader controlHeader, boolean reconnect, int changeType, int channelId, String profileName, WtcpStringList phoneLines) {
		WtcLog.debug(TAG, "onConfigChange(..., " + controlHeader + ", reconnect=" + reconnect + ", changeType=" + WtcpConstants.WtcpConfigChange.toString(changeType) + ", channelId=" + channelId
		        + ", profileName=" + WtcString.quote(profileName) + ", phoneLines=" + phoneLines + ")");

		WtcInt32 channelId32 = WtcInt32.valueOf(channelId, true);
		WtcClientChannel channel;

		synchronized (mChannelsAll) {
			switch (changeType) {
			case 1: // channel added
				// A placeholder name is built from the id: for example, id 7 gives "channelId7".
				String nameTemp = "channelId" + channelId;
				WtcpChannelInfo channelInfo = new WtcpChannelInfo(channelId, 0, nameTemp);
            	channel = new WtcClientChannel(this, channelInfo);
                if (AUTO_MUTE_CHANNELS) {
                    channel.mute(true);
                }
            	// Hashtable.put replaces any channel already stored under the same id.
            	mChannelsAll.put(channelId32, channel);

            	
				// Skipped when the id is already recorded as activated or the activated table has
				// reached 16 entries.
				if(!activatedChannels.containsKey(channelId32) && activatedChannels.size() < 16) {

                    // Queue the channel; all queued channels are activated in one request
                    // once no further channel has been added for CONFIG_CHANGE_TIMEOUT ms
                    WtcLog.info(CHANNEL_ACTIVATION_TAG, "channelsToActivate.add(" + channel.getIdSession().value + " - " +channel.getName() + ")");
                    channelsToActivate.add(channel);

                    //reset timer
                    mHandler.removeCallbacks(mChannelsToActivateRunnable);
                    // Restarting the delay batches bursts: channels added at 0 ms and 1500 ms are
                    // sent together in one activation at about 3500 ms.
                    mHandler.postDelayed(mChannelsToActivateRunnable, CONFIG_CHANGE_TIMEOUT);
				}
				break;
			case 2: // channel removed
				// The id is dropped from the talk list at once, even when no channel with that id
				// is known.
				channel = mChannelsAll.get(channelId32);
				mChannelsPttOningOrOn.removeElement(channelId32);
				if (channel != null) {
					// An active channel is deactivated first and leaves the table when
					// onChannelOperation handles the deactivation; an inactive one is removed
					// right away.
					if (channel.isActivated()) {
						channelsToBeRemoved.put(channelId32, channel);
						channel.activate(false);
					} else {
						mChannelsAll.remove(channel.getIdSession());
					}
				}
				break;
			}
		}

		// Logs the full channel table through toString after the change.
		WtcLog.info(TAG, "onConfigChange: " + this);
		if (listener != null) {
			listener.onConfigChange(client, controlHeader.getOpType(), controlHeader.transactionId, reconnect, changeType, channelId, profileName, phoneLines);
		}
	}
	
	
	/**
	 * Returns copies made with copyOf under the lock, in key iteration order, so callers can read
	 * the copies without holding the lock.
	 */
	public WtcClientChannel[] getAllChannelsListCopy(){
		synchronized (mChannelsAll) {
			WtcClientChannel[] retVal = new WtcClientChannel[mChannelsAll.size()];
			int i = 0;
			for(WtcInt32 key : mChannelsAll.keySet()){
				final WtcClientChannel ch = mChannelsAll.get(key); 
				if(ch != null){
					retVal[i] = ch.copyOf(); 
					i++;
				}
			}
			return retVal;
		}
	}

	/**
	 * Integer op types used throughout, with toString for logging; any other value renders as
	 * "{UNKNOWN}".
	 */
	public static class ChannelOperationType {
		public static final int OFF = 0;
		public static final int ON = 1;
		public static final int ABSOLUTE = 2;

		public static String toString(int opType) {
			String opTypeString = null;
			switch (opType) {
			case ChannelOperationType.OFF:
				opTypeString = "OFF";
				break;
			case ChannelOperationType.ON:
				opTypeString = "ON";
				break;
			case ChannelOperationType.ABSOLUTE:
				opTypeString = "ABSOLUTE";
				break;
			default:
				opTypeString = "{UNKNOWN}";
				break;
			}
			return opTypeString;
		}
	}
}
