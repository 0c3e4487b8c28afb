package com.zalvidor.wave.thinclient;

import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.protocol.types.WtcpChannelInfo;
import com.zalvidor.wave.thinclient.protocol.types.WtcpEndpointInfo;
import com.zalvidor.wave.thinclient.protocol.types.WtcpEndpointInfoList;
import com.zalvidor.wave.thinclient.protocol.types.WtcpKeyValueList;
import com.zalvidor.wave.thinclient.util.StereoVolume;
import com.zalvidor.wave.thinclient.util.WtcInt16;
import com.zalvidor.wave.thinclient.util.WtcInt32;
import com.zalvidor.wave.thinclient.util.WtcString;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * This class holds the state and the properties of an individual channel and forwards operations on the channel to the
 * {@link WtcClientChannelManager}.
 */
public class WtcClientChannel {
	/**
	 * Turns on warn-level tracing of every activity update in setActivityEndpoints, including
	 * before and after dumps of the talking table.
	 */
	public static boolean VERBOSE_LOG_CHANNEL_ACTIVITY = false;

	private static final String TAG = WtcLog.TAG(WtcClientChannel.class);

	protected final WtcClientChannelAction mActive = new WtcClientChannelAction();
	protected final WtcClientChannelAction mPtt = new WtcClientChannelAction();
	protected final WtcClientChannelAction mMute = new WtcClientChannelAction();
	private final WtcpKeyValueList mProperties = new WtcpKeyValueList();

	private final WtcClientChannelManager mManager;
	private final WtcInt32 mIdSession;
	public String mName;

	// information from the properties
	private static final char PROPERTY_KEY_SUFFIX_UNIQUE = 'U';
	private static final char PROPERTY_KEY_SUFFIX_SIMPLEX = 'S';
	private static final char PROPERTY_KEY_SUFFIX_RXABLE = 'R';
	private static final char PROPERTY_KEY_SUFFIX_TXABLE = 'T';
	private static final char PROPERTY_KEY_PREFIX_SYSTEM = '%';
	/**
	 * Built from the prefix and suffix characters, so this is "%U". A property with this key
	 * replaces the unique id.
	 */
	public static final String PROPERTY_KEY_SYSTEM_UNIQUE = new String(new char[] { PROPERTY_KEY_PREFIX_SYSTEM, PROPERTY_KEY_SUFFIX_UNIQUE });
	private static final char PROPERTY_KEY_SUFFIX_NAME = 'N';
	private static final char PROPERTY_KEY_PREFIX_PRIVATE = '@';
	private static final char PROPERTY_KEY_SUFFIX_VOLUME = 'V';
	public static final String PROPERTY_KEY_PRIVATE_VOLUME = new String(new char[] { PROPERTY_KEY_PREFIX_PRIVATE, PROPERTY_KEY_SUFFIX_VOLUME });
	private boolean mGotUnique = false;
	private String mIdUnique;
	private boolean mSimplex = false;
	private boolean mRXable = true;
	private boolean mTXable = true;
	private final StereoVolume mVolume = new StereoVolume();

	// channel activity information
	private final Object mActivitySync = new Object(); // synchronize access to the following...
	/**
	 * Both tables are keyed by endpoint id. Every id in the talking table is also in the visible
	 * table.
	 */
	private final Hashtable mEndpointsVisible = new Hashtable();
	private final Hashtable mEndpointsTalking = new Hashtable();
	/**
	 * Taken as reported and never reconciled with the sizes of the visible or talking tables.
	 */
	private int mEndpointCount;
	private WtcInt16 mFlags;
	private Boolean mHasUnreadTextMessages = false;

	/**
	 * Clones a channel
	 * 
	 * @return a clone of this channel
	 */
	public WtcClientChannel copyOf() {
		// The clone shares the manager. Push-to-talk state, the endpoint tables and the
		// unread-message flag are not carried over.
		WtcClientChannel clone = new WtcClientChannel(mManager, new WtcpChannelInfo(this.mIdSession.value, this.mFlags.value, this.mName));
		clone.mActive.setOn(this.isActivated());
		clone.mMute.setOn(this.isMuted());
		// Replaying the stored properties restores the unique id, name, simplex, RX/TX and volume,
		// because those are derived only from properties.
		clone.updateProperties(this.mProperties);
		clone.setEndpointCount(this.mEndpointCount);
		return clone;
	}

	/**
	 * Creates a channel with the given channel state.
	 * 
	 * @param manager is the channel manager that this channel is a part of.
	 * @param channelInfo is a channel info object that will be the basis for the channel that is created.
	 */
	public WtcClientChannel(WtcClientChannelManager manager, WtcpChannelInfo channelInfo) {
		if (manager == null)
			throw new IllegalArgumentException("manager cannot be null");
		if (channelInfo == null)
			throw new IllegalArgumentException("channelInfo cannot be null");

		mManager = manager;

		// save the necessary information from the channel information
		mIdSession = WtcInt32.valueOf(channelInfo.id, true);
		this.setFlags(channelInfo.flags);
		this.mName = channelInfo.name;
		// Until a "%U" property arrives, the unique id falls back to the name.
		this.mIdUnique = this.mName;
	}

	/** {@inheritDoc} */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("{");
		buffer.append("idSession=").append(this.mIdSession);
		buffer.append(",flags=").append(this.mFlags);
		buffer.append(",name=").append('"').append(this.mName).append('"');
		if (this.mActive.isAnyTrue()) {
			buffer.append(",active=").append(this.mActive);
		}
		if (this.mPtt.isAnyTrue()) {
			buffer.append(",ptt=").append(this.mPtt);
		}
		if (this.mMute.isAnyTrue()) {
			buffer.append(",mute=").append(this.mMute);
		}
		buffer.append(",unique=").append(this.mGotUnique);
		buffer.append(",idUnique=").append('"').append(this.mIdUnique).append('"');
		buffer.append(",simplex=").append(this.mSimplex);
		buffer.append(",RXable=").append(this.mRXable);
		buffer.append(",TXable=").append(this.mTXable);
		buffer.append(",volume=").append(this.mVolume);
		buffer.append(",properties=").append(this.mProperties);
		buffer.append('}');
		return buffer.toString();
	}

	/** {@inheritDoc} */
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (!(obj instanceof WtcClientChannel))
			return false;
		WtcClientChannel self = (WtcClientChannel) obj;
		// Only the session id is compared, so a copy made by copyOf equals its original.
		return this.getIdSession().value == self.getIdSession().value;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// State information...
	///////////////////////////////////////////////////////////////////////////////////////////////

	public WtcInt32 getIdSession() {
		return this.mIdSession;
	}

	/**
	 * Determines if a unique ID property has been received for the channel.
	 * 
	 * @return true if the unique ID property has been received.
	 */
	public boolean isUnique() {
		return this.mGotUnique;
	}

	/**
	 * Gets the unique ID of the channel. Until a unique ID property is received, this is the channel's name.
	 * 
	 * @return the unique ID of the channel.
	 */
	public String getIdUnique() {
		return this.mIdUnique;
	}

	public int getFlags() {
		return this.mFlags.value;
	}

	private void setFlags(int flags) {
		this.mFlags = new WtcInt16(flags);
	}

	public String getName() {
		return this.mName;
	}

	public boolean isActivated() {
		return this.mActive.isOn();
	}

	public boolean isSimplex() {
		return this.mSimplex;
	}

	public boolean getRXable() {
		return this.mRXable;
	}

	public boolean getTXable() {
		return this.mTXable;
	}

	public StereoVolume getVolume() {
		return this.mVolume;
	}

	public Integer setVolume(int left, int right) {
		return this.setVolume(new StereoVolume(left, right));
	}

	/**
	 * Sets the volume of the channel.
	 * 
	 * @param volume is the new audio volume of the channel. If volume is null, setting to zero.
	 * @return the result of the channel manager's property request.
	 */
	public Integer setVolume(StereoVolume volume) {
		// A null volume is sent as "0,0".
		if (volume == null)
			volume = new StereoVolume(0, 0);
		String val = volume.getLeft() + "," + volume.getRight();
		// mVolume is not changed here. The local value only changes when an "@V" property update
		// arrives through updateProperty.
		return this.mManager.setChannelProperty(this.mIdSession, PROPERTY_KEY_PRIVATE_VOLUME, val);
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// Push-to-talk operations the can be performed on the channel...
	///////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Activates or deactivates the channel.
	 * 
	 * @param on specifies whether to activate the channel.
	 * @return the result of the channel manager's request.
	 */
	public Integer activate(boolean on) {
		// The request goes only to the manager. The local activation state is not changed by this
		// call.
		return this.mManager.activate(this.mIdSession, on);
	}

	public boolean isTalking() {
		return this.mPtt.isOn();
	}

	/**
	 * Causes the user to start or stop talking to the channel
	 * 
	 * @param on specifies whether to start or stop talking.
	 * @return the result of the channel manager's request.
	 */
	public Integer talk(boolean on) {
		return this.mManager.talk(this.mIdSession, on);
	}

	public boolean isMuted() {
		return this.mMute.isOn();
	}

	/**
	 * Mutes or unmutes the channel.
	 * 
	 * @param on specifies whether to mute the channel.
	 * @return the result of the channel manager's request.
	 */
	public Integer mute(boolean on) {
		return this.mManager.mute(this.mIdSession, on);
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// update properties and property-related attributes
	///////////////////////////////////////////////////////////////////////////////////////////////

	protected void updateProperties(WtcpKeyValueList keyValues) {
		Set keys = keyValues.keySet();
		for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
			String key = (String) iterator.next();
			String value = keyValues.get(key);
			this.updateProperty(key, value);
		}
	}

	protected void updateProperty(String key, String value) {
		// The raw pair is stored before it is parsed, so unrecognised keys are kept and are
		// replayed by copyOf. An empty key is stored and then throws
		// StringIndexOutOfBoundsException at charAt.
		this.mProperties.put(key, value);

		int i = 0;

		// Only the first two characters are matched, so "%Sxyz" is handled like "%S". A bare "%"
		// or "@" key throws once the second charAt runs.
		switch (key.charAt(i++)) {

		// handle system properties
		case PROPERTY_KEY_PREFIX_SYSTEM:
			switch (key.charAt(i++)) {
			case PROPERTY_KEY_SUFFIX_UNIQUE:
				this.mIdUnique = value;
				this.mGotUnique = true;
				break;
			case PROPERTY_KEY_SUFFIX_SIMPLEX:
				// Any value other than exactly "0", including null, turns the flag on.
				this.mSimplex = !"0".equals(value);
				break;
			case PROPERTY_KEY_SUFFIX_RXABLE:
				this.mRXable = !"0".equals(value);
				break;
			case PROPERTY_KEY_SUFFIX_TXABLE:
				this.mTXable = !"0".equals(value);
				break;
			case PROPERTY_KEY_SUFFIX_NAME:
				this.mName = value;
				break;
			}
			break;

		// handle private properties
		case PROPERTY_KEY_PREFIX_PRIVATE:
			switch (key.charAt(i++)) {
			case PROPERTY_KEY_SUFFIX_VOLUME:
				// For "30,40" this sets left to 30 and right to 40. parseInt throws
				// NumberFormatException if a part is not an integer.
				String[] volumeStereo = WtcString.split(value, ",", 2);
				int volumeLeft = Integer.parseInt(volumeStereo[0]);
				int volumeRight = Integer.parseInt(volumeStereo[1]);
				this.mVolume.set(volumeLeft, volumeRight);
				break;
			}
			break;
		}
	}

	/**
	 * Updates the endpoint activity information.
	 * 
	 * @param flags are the flags indicating the channel's state.
	 * @param endpointCount is the endpoint count reported for the channel.
	 * @param activityEndpoints is the list of endpoints on the channel with attached information about the endpoint (like talking, visible...).
	 */
	protected void updateActivity(int flags, short endpointCount, WtcpEndpointInfoList activityEndpoints) {
		this.setFlags(flags);
		this.setEndpointCount(endpointCount);
		// The endpoint count is stored outside mActivitySync, unlike the endpoint tables.
		this.setActivityEndpoints(activityEndpoints);
	}

	/**
	 * Returns the endpoint count as reported for the channel. It is stored separately from the visible and talking endpoint tables.
	 * 
	 * @return the endpoint count
	 */
	public int getEndpointCount() {
		return this.mEndpointCount;
	}

	private void setEndpointCount(int endpointCount) {
		this.mEndpointCount = endpointCount;
	}

	/**
	 * Gets the endpoints that are visible on the channel.
	 * 
	 * @return the list of endpoints that are visible.
	 */
	public WtcpEndpointInfoList getEndpointsVisible() {
		synchronized (this.mActivitySync) {
			// The list is built while the lock is held, so callers can use the result without
			// holding mActivitySync.
			return new WtcpEndpointInfoList(this.mEndpointsVisible.elements());
		}
	}

	/**
	 * Gets the endpoints that are talking on the channel. This is never null, but may be empty if no endpoints are talking.
	 * 
	 * @return the list of endpoints talking on the channel.
	 */
	public WtcpEndpointInfoList getEndpointsTalking() {
		synchronized (this.mActivitySync) {
			return new WtcpEndpointInfoList(this.mEndpointsTalking.elements());
		}
	}

	/**
	 * Determines if the channel as any endpoints talking.
	 * 
	 * @return true if there are any endpoints talking, false if no endpoints are talking.
	 */
	public boolean getHasTalkers() {
		synchronized (this.mActivitySync) {
			return this.mEndpointsTalking.size() > 0;
		}
	}

	/**
	 * Updates the channel's endpoint information.
	 */
	private void setActivityEndpoints(WtcpEndpointInfoList activityEndpoints) {
		if (VERBOSE_LOG_CHANNEL_ACTIVITY) {
			WtcLog.warn(TAG, "setActivityEndpoints(activityEndpoints=" + activityEndpoints + ")");
			WtcLog.warn(TAG, "setActivityEndpoints: channel mIdSession=" + this.mIdSession + ", mName=\"" + this.mName + "\"");
			WtcLog.warn(TAG, "setActivityEndpoints: BEFORE mEndpointsTalking=" + this.mEndpointsTalking);
		}
		// Endpoints missing from the list keep their previous state. The lock is taken per
		// endpoint, so a reader may see a list applied only part way.
		for (int i = 0; i < activityEndpoints.size(); i++) {
			WtcpEndpointInfo endpointInfo = (WtcpEndpointInfo) activityEndpoints.elementAt(i);
			String endpointId = endpointInfo.getId();
			synchronized (this.mActivitySync) {
				// An endpoint enters the talking table only while visible, and it leaves the
				// talking table whenever it leaves the visible table. This keeps the subset rule.
				if (endpointInfo.isVisible()) {
					// The endpoint is visible, so add it to the hashtable of visible endpoints
					this.mEndpointsVisible.put(endpointId, endpointInfo);
					// Now check if the endpoint is talking...
					if (endpointInfo.isSpeaking()) {
						if (VERBOSE_LOG_CHANNEL_ACTIVITY)
							WtcLog.warn(TAG, "setActivityEndpoints: endpointId=" + endpointId + " talking; adding to mEndpointsTalking");
						this.mEndpointsTalking.put(endpointId, endpointInfo);
					} else {
						// The endpoint is not talking, so remove it if it is there, otherwise nothing happens.
						if (VERBOSE_LOG_CHANNEL_ACTIVITY)
							WtcLog.warn(TAG, "setActivityEndpoints: endpointId=" + endpointId + " not talking; removing from mEndpointsTalking");
						this.mEndpointsTalking.remove(endpointId);
					}
				} else {
					// The endpoint is not visible, so remove it from the hashtable of visible endpoints (if it's there)
					if (VERBOSE_LOG_CHANNEL_ACTIVITY)
						WtcLog.warn(TAG, "setActivityEndpoints: endpointId=" + endpointId + " not visible; removing from mEndpointsVisible and mEndpointsTalking");
					this.mEndpointsVisible.remove(endpointId);
					this.mEndpointsTalking.remove(endpointId);
				}
			}
		}
		if (VERBOSE_LOG_CHANNEL_ACTIVITY)
			WtcLog.warn(TAG, "setActivityEndpoints: AFTER mEndpointsTalking=" + this.mEndpointsTalking);
	}

	/**
	 * This method determines if the channel has unread text messages or not.
	 * @return true If there are unread text messages, Otherwise false
	 */
	public Boolean hasUnreadTextMessages() {
		return this.mHasUnreadTextMessages;
	}

	/**
	 * This method sets whether the channel has unread text messages.
	 *
	 * @param hasMesssages is true if there are unread text messages on a channel, otherwise it is false.
	 */
	public void setHasUnreadTextMessages(Boolean hasMesssages) {
		// A null argument is stored as is and is returned by hasUnreadTextMessages.
		this.mHasUnreadTextMessages = hasMesssages;
	}
}
