/*
 * Wraps a WtcClientChannel as a list item, keeping local copies of id, name and mute state so the
 * item can be saved to JSON and restored before any remote channel exists. Once update attaches a
 * remote channel, id and name are read live from it. Talkers, volume, endpoint count and the
 * receive, transmit, activated and simplex flags come only from the remote and fall back to false,
 * null or -1 without one. Mute is held locally and pushed to the remote on change. The
 * do-not-activate flag survives JSON round trips but is not touched by update.
 */
package com.zalvidor.wave.thinclient.data;

import android.content.Context;

import com.zalvidor.wave.thinclient.R;
import com.zalvidor.wave.thinclient.WtcClientChannel;
import com.zalvidor.wave.thinclient.protocol.types.WtcpEndpointInfo;
import com.zalvidor.wave.thinclient.protocol.types.WtcpEndpointInfoList;
import com.zalvidor.wave.thinclient.util.StereoVolume;
import com.zalvidor.wave.thinclient.util.WtcString;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WaveChannelModel extends GenericListItem<Integer, WtcClientChannel>
{
	/**
	 * Copied from the remote channel on update and changed only by setHasUnreadTextMessage; it is
	 * not part of the JSON form.
	 */
	private boolean mHasUnreadTextMessages;
	
	private boolean mDoNotActivateOnStartup = false;

    protected int mLocalId;
    
	/**
	 * Channel Name
	 */
	protected String mLocalName;

    /**
     * Channel Muted
     */
	private boolean mLocalIsMuted;

    /**
     * Remote Channel
     */
	private WtcClientChannel mRemoteChannel;

	public WaveChannelModel()
	{
	}

	public WaveChannelModel(WtcClientChannel wChan)
	{
		update(wChan);
	}

	protected WaveChannelModel(String json) throws JSONException
	{
		this(new JSONObject(json));
	}

	/**
	 * Restores only the local fields, and mRemoteChannel stays null, so the remote-backed getters
	 * return their defaults until update is called. Any missing key makes the get calls throw
	 * JSONException.
	 */
	private WaveChannelModel(JSONObject json) throws JSONException
	{
		this.mLocalId = json.getInt("id");
		this.mLocalName = json.getString("name");
		this.mLocalIsMuted = json.getBoolean("isMuted");
		this.mDoNotActivateOnStartup = json.getBoolean("isDeactivated");
	}
	
    public JSONObject toJsonObject() throws JSONException
    {
    	JSONObject json = new JSONObject();
    	json.put("id", this.getId());
    	json.put("name", this.getName());
    	json.put("isMuted", this.getIsMuted());
    	// isMuted comes from the local flag and isDeactivated from mDoNotActivateOnStartup,
    	// matching the keys the JSON constructor reads.
    	json.put("isDeactivated", this.getDoNotActivateOnSignin());
        return json;
    }

    @Override
    public void update(WtcClientChannel wChan)
    {
        if (wChan == null)
        {
            throw new IllegalArgumentException("channel cannot be null");
        }
        // The local copies are overwritten from the remote here, so a mute state set earlier
        // without a remote is replaced by wChan.isMuted().
        this.mLocalId = wChan.getIdSession().value;
        this.mLocalName = wChan.getName();
        this.mLocalIsMuted = wChan.isMuted();
        this.mRemoteChannel = wChan;
        this.mHasUnreadTextMessages = wChan.hasUnreadTextMessages();
    }

    @Override
    public String toDebugString()
    {
        return getId() + ":" + WtcString.quote(getName());
    }

    @Override
    public String toString()
    {
        return "{id=" + getId() +
                ",name=" + WtcString.quote(getName()) + "}";
    }

    private int getIdSession()
    {
        return (mRemoteChannel == null)? mLocalId: mRemoteChannel.getIdSession().value;
    }

    public String getName()
    {
        return (mRemoteChannel == null)? mLocalName: mRemoteChannel.getName();
    }

    public int getEndpointCount()
    {
        return (mRemoteChannel == null)? -1: mRemoteChannel.getEndpointCount();
    }

    public WtcpEndpointInfoList getEndpointsTalking()
    {
        return (mRemoteChannel == null)? null: mRemoteChannel.getEndpointsTalking();
    }

    public boolean getHasTalkers()
    {
        return (mRemoteChannel == null)? false: mRemoteChannel.getHasTalkers();
    }

    public StereoVolume getVolume()
    {
        return (mRemoteChannel == null)? null: mRemoteChannel.getVolume();
    }

    public boolean getReceiveable()
    {
        return (mRemoteChannel == null)? false: mRemoteChannel.getRXable();
    }

    public boolean getTransmitable()
    {
        return (mRemoteChannel == null)? false: mRemoteChannel.getTXable();
    }

    public boolean getIsActivated()
    {
        return (mRemoteChannel == null)? false: mRemoteChannel.isActivated();
    }

    /**
     * Read from the local flag even with a remote attached; it stays in step with the remote
     * because update copies isMuted and setIsMuted forwards changes.
     */
    public boolean getIsMuted()
    {
        return mLocalIsMuted;
    }

    public void setIsMuted(boolean value)
    {
        this.mLocalIsMuted = value;
        if (mRemoteChannel != null)
        {
            mRemoteChannel.mute(value);
        }
    }

    public boolean getIsSimplex()
    {
        return (mRemoteChannel == null)? false: mRemoteChannel.isSimplex();
    }

    public boolean getIsSelfTalking()
    {
        return (mRemoteChannel == null)? false: mRemoteChannel.isTalking();
    }

    /**
     * @return comma separated names of the talking endpoints, or null if nobody is talking
     */
    protected String getSecondaryTextTalkers()
    {
        // Names are joined with a comma and a space and no trailing separator, so three talkers A,
        // B and C give "A, B, C"; an empty or missing list yields null.
        String result = null;
        WtcpEndpointInfoList endpointsTalking = getEndpointsTalking();
        if ((endpointsTalking != null) && (endpointsTalking.size() > 0))
        {
            endpointsTalking.sort();
            StringBuilder sb = new StringBuilder();
            Enumeration<WtcpEndpointInfo> e = endpointsTalking.elements();
            while (e.hasMoreElements())
            {
                WtcpEndpointInfo endpointInfo = e.nextElement();
                sb.append(endpointInfo.getDisplayName());
                if (e.hasMoreElements())
                {
                    sb.append(", ");
                }
            }
            result = sb.toString();
        }
        return result;
    }

    protected String getSecondaryTextNoTalkers(Context context)
    {
        // Without a remote channel the count is -1, and that value is passed as both the plural
        // quantity and the format argument.
        int endpointCount = getEndpointCount();
        return context.getResources().getQuantityString(R.plurals.num_channel_endpoints, endpointCount, endpointCount);
    }

	@Override
	public Integer getId() {
		return getIdSession();
	}

	@Override
	public String getPrimaryText() {
		return getName();
	}

	@Override
	public String getSecondaryText(Context context) {
        String result = getSecondaryTextTalkers();
        // Talker names take precedence, and the endpoint count text shows only when nobody is
        // talking.
        return (result == null)? getSecondaryTextNoTalkers(context): result;
	}

	@Override
	public boolean getIsEnabled() {
		return getIsActivated();
	}

	@Override
	public boolean getActive() {
		return getHasTalkers();
	}

	@Override
	public ItemAction[] getActions(Context context) {
        List<ItemAction> itemActions = new ArrayList<ItemAction>(1);
        // The action's value is the string resource id of its own label, so a muted channel offers
        // the unmute action and an unmuted one offers the mute action.
        int action = (getIsMuted())? R.string.action_channel_unmute: R.string.action_channel_mute;
        String actionName = context.getString(action);
        itemActions.add(new ItemAction(actionName, action));
        return itemActions.toArray(new ItemAction[itemActions.size()]);
	}

	@Override
	public int getActionImage() {
        return (getIsMuted())? R.drawable.audio_mute: R.drawable.audio_full;
	}

	public boolean hasUnreadTextMessages(){
		return this.mHasUnreadTextMessages;
	}
	
	public void setHasUnreadTextMessage(Boolean hasMessages){
		this.mHasUnreadTextMessages = hasMessages;
	}
	
	public boolean getDoNotActivateOnSignin(){
		return this.mDoNotActivateOnStartup;
	}
	public void setDoNotActivateOnSignin(boolean isDeactivated){
		this.mDoNotActivateOnStartup = isDeactivated;
	}
}
