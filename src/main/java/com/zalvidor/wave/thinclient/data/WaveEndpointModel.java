/*
 * Holds one roster endpoint as a list item for an endpoint list view. It is filled either from a
 * WtcClientEndpoint through update or from JSON carrying id, name and an optional phoneNumber, and
 * toJsonObject writes those fields back out. getId prefers the channel id over the user name, and
 * equals compares only that id, so two models for the same channel match even when other fields
 * differ. Secondary text, enablement, actions and the pin image are all derived from disposition,
 * location and channel id, with channel "1" marking the present user.
 */
package com.zalvidor.wave.thinclient.data;

import android.content.Context;

import com.zalvidor.wave.thinclient.R;
import com.zalvidor.wave.thinclient.WtcClientEndpoint;
import com.zalvidor.wave.thinclient.WtcClientEndpointDisposition;
import com.zalvidor.wave.thinclient.WtcClientEndpointLocation;
import com.zalvidor.wave.thinclient.util.WtcString;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a WaveEndpoint in the sense of the list item model.
 * In other words, this class is the model portion of a list item in an
 * endpoint list view.
 */
public class WaveEndpointModel
		extends GenericListItem<String, WtcClientEndpoint> {
	/** User name. */
	protected String mUserName;
	/** Channel Identifier. */
	protected String mChannelId;
	/** Phone Number. */
	protected String mItemPhoneNumber;
	/** Display Name. */
	private String mItemDisplayName;
	/** Friendly name of endpoint currently, if any with which this endpoint on a phone call. */
	private String mEndpointInCallWith;

	/** Whether endpoint's entry in roster is callable . */
	private boolean mIsCallable;

	/** WtcClientEndpointDisposition of this endpoint. */
	private WtcClientEndpointDisposition mDisposition;

	/** WtcClientEndpointLocation of this endpoint. */
	private WtcClientEndpointLocation mLocation;

	/**
	 * Starts not callable, with Unknown disposition and no location. Until update runs,
	 * getSecondaryText shows the unknown text and getActions is empty.
	 */
	public WaveEndpointModel () {
		mIsCallable = false;
		mDisposition = WtcClientEndpointDisposition.Unknown;
		mLocation = null;
	}

	/**
	 * update throws IllegalArgumentException for a null endpoint, so this constructor does too.
	 */
	public WaveEndpointModel (WtcClientEndpoint endpoint) {
		update(endpoint);
	}

	public WaveEndpointModel (String jsonString) throws JSONException {
		this(new JSONObject(jsonString));
	}
	/**
	 * Only user name, display name and phone are set here, and the channel id stays null, so getId
	 * returns the JSON "id". getString throws JSONException when "id" or "name" is absent.
	 */
	private WaveEndpointModel (JSONObject jsonObject) throws JSONException {
		this();

		mUserName = jsonObject.getString("id");
		mItemDisplayName = jsonObject.getString("name");
		if (jsonObject.has("phoneNumber"))
			mItemPhoneNumber = jsonObject.getString("phoneNumber");
	}
	public JSONObject toJsonObject() throws JSONException {
		JSONObject json = new JSONObject();
		// getId stores the channel id when one is set, so reading this JSON back puts that channel
		// id into the user name.
		json.put("id",          getId());
		json.put("name",        getName());
		json.put("phoneNumber", getPhoneNumber());
		return json;
	}

	@Override
	public boolean equals (Object object) {
		// The argument's id must be non-null. If this model's id is null, the comparison still
		// ends false rather than throwing.
		return (object != null && object instanceof WaveEndpointModel) ?
				((WaveEndpointModel) object).getId() != null &&
				((WaveEndpointModel) object).getId().equals(getId()) :
				false;
	}

	@Override
	public void update (WtcClientEndpoint endpoint) {
		// Every field except mEndpointInCallWith is overwritten; the in-call partner keeps its old
		// value until setEndpointInCallWith changes it.
		if (endpoint != null) {
			mUserName = endpoint.getUserName();
			mChannelId = endpoint.getChannelId();
			mItemDisplayName = endpoint.getDisplayName();
			mItemPhoneNumber = endpoint.getPhoneNumber();
			mIsCallable = endpoint.isCallable();
			mDisposition = endpoint.getPropertyDisposition();
			mLocation = endpoint.getPropertyLocation();
		} else {
			throw new IllegalArgumentException("endpoint cannot be null");
		}
	}
	/**
	 * Returns a string containing debug information about this list item.
	 */
	@Override
	public String toDebugString () {
		return getId() + ":" + WtcString.quote(getName());
	}
	@Override
	public String toString () {
		return WtcString.getShortClassName(this) + "@" + hashCode() +
                "{id=" + getId() +
                ",name=" + WtcString.quote(getName()) +
                ",phoneNumber=" + WtcString.quote(getPhoneNumber()) +
                ",isCallable=" + mIsCallable+
                ",disposition=" + mDisposition+
                ",location=" + mLocation+ "}";
	}

	/**
	 * Example: channel "7" with user "ann" gives "7", and a null channel with user "ann" gives
	 * "ann".
	 */
	@Override
	public String getId() {
		// Channel Identifier or UserName
		return mChannelId != null ? mChannelId : mUserName;
	}
	public String getChannelId () {
		return mChannelId;
	}
	public String getName () {
		return mItemDisplayName;
	}
	public String getUsername () {
		return mUserName;
	}
	public String getPhoneNumber () {
		return mItemPhoneNumber;
	}
	public boolean isCallable() {
		return mIsCallable;
	}
	public WtcClientEndpointDisposition getDisposition() {
		return mDisposition;
	}
	public WtcClientEndpointLocation getLocation() {
		return mLocation;
	}

	@Override
	public String getPrimaryText() {
		return getName();
	}

	@Override
	public String getSecondaryText(Context context) {
		String result;
		// Gone shares the unknown text, and any disposition not tested here falls through to the
		// online text.
		if (getDisposition() == WtcClientEndpointDisposition.Unknown ||
			getDisposition() == WtcClientEndpointDisposition.Gone)
			// Unknown disposition
			result = context.getString(R.string.endpoint_disposition_unknown);
		else if (getDisposition() == WtcClientEndpointDisposition.OnPhone) {
			// On phone disposition
			result = context.getString(R.string.endpoint_disposition_in_a_call);
			// The partner's friendly name is appended only for OnPhone, giving the in-call text
			// followed by " with " and that name.
			if (mEndpointInCallWith != null)
				result += " with " + mEndpointInCallWith;
		}
		else if (getDisposition()  == WtcClientEndpointDisposition.Busy)
			result = context.getString(R.string.endpoint_disposition_busy);
		else
		    result = context.getString(R.string.endpoint_disposition_online);
		return result;
	}

	/**
	 * A null channel id, as in JSON-built models, counts as enabled.
	 */
	@Override
	public boolean getIsEnabled() {
		// Valid only for users other than the present user
		return mChannelId == null || !mChannelId.equals("1");
	}

	@Override
	public boolean getActive () {
		return false;
	}

	@Override
	public ItemAction[] getActions(Context context) {
		// The list holds at most one action, the location action, identified by its own string
		// resource id.
		List<ItemAction> itemActions = new ArrayList<ItemAction> (1);
		if (mLocation != null) {
			String actionName = context.getString(R.string.action_endpoint_location);
			itemActions.add(new ItemAction (actionName, R.string.action_endpoint_location));
		}
		return itemActions.toArray(new ItemAction[itemActions.size()]);
	}

	@Override
	public int getActionImage() {
		// Zero means no image. Another user's location that is not Fresh also yields zero, while
		// channel "1" gets the pin_me image whatever its freshness.
		int imageId = 0;
		if (mLocation != null) {
			if ("1".equals(getChannelId()))
				imageId = R.drawable.pin_me;
			else if (mLocation.getStateOfLocation() == WtcClientEndpointLocation.LocationState.Fresh)
				imageId = R.drawable.pin_fresh;
		}

		return imageId;
	}
	public void setEndpointInCallWith(String inCallWith) {
		mEndpointInCallWith = inCallWith;
	}
	public String getEndpointInCallWith() {
		return mEndpointInCallWith;
	}

}
