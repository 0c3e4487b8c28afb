package com.zalvidor.wave.thinclient;

import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.protocol.WtcpConstants;
import com.zalvidor.wave.thinclient.protocol.types.WtcpEndpointInfo;
import com.zalvidor.wave.thinclient.util.WtcString;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class manages the internal state for an individual endpoint. {@link WtcClientEndpoint} class does not keep track of what's going on other than
 * what it needs for itself.
 */
public class WtcClientEndpoint {
	public static boolean VERBOSE_LOGGING = false;

	private static final String LOCATION_PROVIDER_SERVER = "Server";
	private static final String TAG = WtcLog.TAG(WtcClientEndpoint.class);

	/**
	 * ConcurrentHashMap rejects null keys and values, so updateProperty throws
	 * NullPointerException on either.
	 */
	private final Map<String, String> mProperties = new ConcurrentHashMap<String, String>();
	/**
	 * Despite its name, this field holds the endpoint id.
	 */
	private String mChannelId; // the endpoint id
	private long mFlags;
	private String mDisplayName;
	private String mUserName;
	private WtcClientEndpointDisposition mDisposition;
	private WtcClientEndpointLocation mLocation;
	private String mPhoneNumber; // this is the callAlias property
	private String mSpcId; // this is the %EP_SPC_ID property

	/**
	 * Creates an endpoint that has no state.
	 */
	private WtcClientEndpoint() {
		this.reset();
	}

	/**
	 * Creates an endpoint that has the state specified by the endpointInfo.
	 * 
	 * @param endpointInfo provides the id, flags and display name of the endpoint
	 */
	public WtcClientEndpoint(WtcpEndpointInfo endpointInfo) {
		this();
		this.mChannelId = endpointInfo.getId();
		this.mFlags = endpointInfo.getFlags();
		// Properties, disposition and location are not taken from endpointInfo. The disposition
		// stays Unknown until a "D" property arrives.
		this.mDisplayName = endpointInfo.getDisplayName();
	}

	/**
	 * Clears the id, flags, properties, disposition, location, phone number and SPC id of the endpoint.
	 */
	private void reset() {
		// The display name and user name are not cleared here, so they survive a Gone disposition.
		this.mChannelId = null;
		this.mFlags = 0;
		this.mProperties.clear();
		this.mDisposition = WtcClientEndpointDisposition.Unknown;
		this.mLocation = null;
		this.mPhoneNumber = null;
		this.mSpcId = null;
	}

	/**
	 * Updates this endpoint with the new information found in another endpoint.
	 * 
	 * Note that this variant does overwrite all properties of "this". See variant that overwrites iff isNullOrEmpty().
	 * 
	 * @param endpoint is the endpoint used to update the state of this endpoint.
	 */
	public void update(WtcClientEndpoint endpoint) {
		this.mChannelId = endpoint.mChannelId;
		this.mFlags = endpoint.mFlags;

		// The display name may be replaced again below if the other endpoint carries an "N"
		// property.
		this.mDisplayName = endpoint.mDisplayName;

		// update the endpoint's properties with the properties in the new update
		this.updateProperties(endpoint.getProperties());
	}

	public void setFlags(long flags) {
		this.mFlags = flags;
	}

	/** {@inheritDoc} */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(WtcString.getShortClassName(this));
		buffer.append('@').append(this.hashCode());
		buffer.append('{');
		buffer.append("mChannelId=").append(WtcString.quote(this.mChannelId));
		buffer.append(", mFlags=").append(WtcpConstants.WtcpEndpointFlags.toString(this.mFlags));
		buffer.append(", mDisplayName=").append(WtcString.quote(this.mDisplayName));
		buffer.append(", mUserName=").append(WtcString.quote(this.mUserName));
		buffer.append(", mDisposition=").append(this.mDisposition);
		buffer.append(", mLocation=").append(this.mLocation);
		buffer.append(", mPhoneNumber=").append(WtcString.quote(this.mPhoneNumber));
		buffer.append(", isCallable()=").append(this.isCallable());
		buffer.append(", mSpcId=").append(WtcString.quote(this.mSpcId));
		buffer.append(", isChannelEndpoint()=").append(this.isChannelEndpoint());
		buffer.append(", mProperties=").append(WtcClientEndpoint.toString(this.mProperties));
		buffer.append('}');
		return buffer.toString();
	}

	/**
	 * Converts the endpoint's properties to a string
	 * 
	 * @param properties are the properties to convert
	 * @return this string.
	 */
	private static String toString(Map<String, String> properties) {
		// Iteration over the concurrent map is weakly consistent. A key removed between keySet and
		// get prints as "null".
		Set<String> keySet = properties.keySet();
		StringBuffer buffer = new StringBuffer();
		buffer.append('{');
		for (Iterator<String> i = keySet.iterator(); i.hasNext();) {
			String key = i.next();
			String value = properties.get(key);
			buffer.append('\"').append(key).append('\"');
			buffer.append(':');
			buffer.append('\"').append(value).append('\"');
			if (i.hasNext())
				buffer.append(',');
		}
		buffer.append('}');
		return buffer.toString();
	}

	/**
	 * Two endpoints are equal if their channel ids are equal.
	 * 
	 * @param obj is the object to compare against this object
	 * @return true if the two objects are equal to each other, otherwise false.
	 */
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (!(obj instanceof WtcClientEndpoint))
			return false;
		// After a Gone reset, the id is null; two null ids compare as equal.
		String otherId = ((WtcClientEndpoint) obj).mChannelId;
		return this.mChannelId == null ? otherId == null : this.mChannelId.equals(otherId);
	}

	private static String logMap(String name, Map<String, String> map) {
		Set<String> keys = map.keySet();
		Iterator<String> iterator = keys.iterator();
		StringBuilder buffer = new StringBuilder();
		buffer.append(name);
		buffer.append('(').append(keys.size()).append(")={");
		while (iterator.hasNext()) {
			String key = iterator.next();
			String value = map.get(key);
			buffer.append(WtcString.quote(key)).append(':').append(WtcString.quote(value));
			if (iterator.hasNext())
				buffer.append(',');
		}
		buffer.append('}');
		return buffer.toString();
	}

	/**
	 * Update this endpoint instance but don't overwrite existing state; the display name, user name, call alias and SPC id properties are set only
	 * if they are null or empty here and not null or empty in the other endpoint.
	 * 
	 * @param endpoint is used to update the state of this endpoint but without overwriting the current state
	 */
	public void updateWithoutOverwriting(WtcClientEndpoint endpoint) {
		// set the endpoint's display property if the current display name is null or empty and the new endpoint's is not.
		if (WtcString.isNullOrEmpty(this.getPropertyDisplayName()) && !WtcString.isNullOrEmpty(endpoint.getPropertyDisplayName())) {
			// The checks read the property map rather than the fields. Going through
			// updateProperty also sets the matching field.
			this.updateProperty("N", endpoint.getPropertyDisplayName());
		}
		if (WtcString.isNullOrEmpty(this.getPropertyUserName()) && !WtcString.isNullOrEmpty(endpoint.getPropertyUserName())) {
			this.updateProperty("UN", endpoint.getPropertyUserName());
		}
		if (WtcString.isNullOrEmpty(this.getPropertyCallAlias()) && !WtcString.isNullOrEmpty(endpoint.getPropertyCallAlias())) {
			this.updateProperty("CallAlias", endpoint.getPropertyCallAlias());
		}
		if (WtcString.isNullOrEmpty(this.getPropertyEpSpcId()) && !WtcString.isNullOrEmpty(endpoint.getPropertyEpSpcId())) {
			this.updateProperty("%EP_SPC_ID", endpoint.getPropertyEpSpcId());
		}
	}

	/**
	 * Updates the an internal structure with the new property.
	 * 
	 * @param key is the property's key
	 * @param value the property's value
	 */
	protected void updateProperty(String key, String value) {
		if (VERBOSE_LOGGING)
			WtcLog.info(TAG, "updateProperty" + "(" + "key=" + WtcString.quote(key) + ", value=" + WtcString.quote(value) + ")");
		// The pair is stored before handling. A "D" value of "g" is stored and then cleared by
		// reset, which leaves the map empty.
		this.mProperties.put(key, value);
		if ("LOC".equals(key)) {
			// A null or empty location value keeps the previous location.
			if (!WtcString.isNullOrEmpty(value)) {
				this.mLocation = new WtcClientEndpointLocation(LOCATION_PROVIDER_SERVER, value);
			}
		} else if ("D".equals(key)) {
			// An unrecognised or empty value becomes Unknown.
			this.mDisposition = WtcClientEndpointDisposition.fromString(value);
			if (this.mDisposition == WtcClientEndpointDisposition.Gone) {
				// a gone disposition resets the endpoint's state
				this.reset();
			}
		} else if ("CallAlias".equals(key)) {
			this.mPhoneNumber = value;
		} else if ("N".equals(key)) {
			this.mDisplayName = value;
		} else if ("%EP_SPC_ID".equals(key)) {
			this.mSpcId = value;
		} else if ("UN".equals(key)) {
			this.mUserName = value;
		}
	}

	/**
	 * This method updates an endpoint's internal properties with the ones passed in as a parameter.
	 * 
	 * @param properties contains the properties to apply to the endpoint.
	 */
	public void updateProperties(Map<String, String> properties) {
		if (VERBOSE_LOGGING)
			WtcLog.info(TAG, "updateProperties" + ": BEFORE " + WtcClientEndpoint.logMap("mProperties", this.mProperties));
		Set<String> keySet = properties.keySet();
		for (Iterator<String> iterator = keySet.iterator(); iterator.hasNext();) {
			String key = iterator.next();
			String value = properties.get(key);
			this.updateProperty(key, value);
		}
		if (VERBOSE_LOGGING)
			WtcLog.info(TAG, "updateProperties" + ": AFTER " + WtcClientEndpoint.logMap("mProperties", this.mProperties));
	}

	/**
	 * This method returns true if the endpoint has an SPC id, otherwise it is false.
	 */
	public boolean isChannelEndpoint() {
		return !WtcString.isNullOrEmpty(this.mSpcId);
	}

	/**
	 * 
	 * This method returns a copy of the possibly empty map of properties associated with this endpoint.
	 * 
	 * @return the properties of the endpoint
	 */
	public Map<String, String> getProperties() {
		// Returning a copy keeps update safe when a reset clears this map while that map is being
		// iterated.
		return new ConcurrentHashMap<String, String>(this.mProperties);
	}

	/**
	 * This method gets the endpoint's id, known as the channelId.
	 * 
	 * @return the endpoint's channel id.
	 */
	public String getChannelId() {
		return this.mChannelId;
	}

	public void setChannelId(String id) {
		this.mChannelId = id;
	}

	public long getFlags() {
		return this.mFlags;
	}

	public String getDisplayName() {
		return this.mDisplayName;
	}

	public String getUserName() {
		return this.mUserName;
	}

	public String getPhoneNumber() {
		return this.mPhoneNumber;
	}

	public boolean isCallable() {
		// Either source is enough. A "CallAlias" property also sets mPhoneNumber, so both normally
		// agree.
		return !WtcString.isNullOrEmpty(this.getPropertyCallAlias()) || !WtcString.isNullOrEmpty(this.mPhoneNumber);
	}

	public boolean isSpeaking() {
		return WtcpConstants.WtcpEndpointFlags.isSpeaking(this.mFlags);
	}

	public boolean isVisible() {
		return WtcpConstants.WtcpEndpointFlags.isVisible(this.mFlags);
	}

	public boolean isSelf() {
		return WtcpConstants.WtcpEndpointFlags.isSelf(this.mFlags);
	}

	public boolean isPoint2Point() {
		return WtcpConstants.WtcpEndpointFlags.isPoint2Point(this.mFlags);
	}

	public boolean isGone() {
		return WtcpConstants.WtcpEndpointFlags.isGone(this.mFlags);
	}

	public String getPropertyEpSpcId() {
		return this.mProperties.get("%EP_SPC_ID");
	}

	public String getPropertyCallAlias() {
		return this.mProperties.get("CallAlias");
	}

	public WtcClientEndpointDisposition getPropertyDisposition() {
		return this.mDisposition;
	}

	public WtcClientEndpointLocation getPropertyLocation() {
		return this.mLocation;
	}

	public String getPropertyDisplayName() {
		return this.mProperties.get("N");
	}

	public String getPropertyUniqueId() {
		return this.mProperties.get("UG");
	}

	public String getPropertyUserName() {
		return this.mProperties.get("UN");
	}

	public void setLocationToNull() {
		this.mLocation = null;
	}

}
