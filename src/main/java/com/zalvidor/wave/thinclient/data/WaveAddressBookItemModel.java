/*
 * Models one address book entry as a list item, filled either from a protocol WtcpAddressBookInfo
 * through update or from a JSON string. toJsonObject writes it back out with the same id, name,
 * type and phoneNumber keys the JSON constructor reads. The numeric type picks the icon returned
 * by getActionImage, the phone number becomes the secondary text, and the display name is the
 * primary text used for sorting. Entries are always enabled and never active.
 */
package com.zalvidor.wave.thinclient.data;

import android.content.Context;

import com.zalvidor.wave.thinclient.R;
import com.zalvidor.wave.thinclient.protocol.types.WtcpAddressBookInfo;
import com.zalvidor.wave.thinclient.util.WtcString;

import org.json.JSONException;
import org.json.JSONObject;

public class WaveAddressBookItemModel extends GenericListItem<String, WtcpAddressBookInfo>
{
    /**
     * Values of mItemType as parsed from the protocol's itemType string; only 1 to 3 map to an
     * icon.
     */
    private static final int ENDPOINT_ITEM_TYPE_UNKNOWN = 0;
    private static final int ENDPOINT_ITEM_TYPE_WAVE = 1;
    private static final int ENDPOINT_ITEM_TYPE_RADIO = 2;
    private static final int ENDPOINT_ITEM_TYPE_PHONE = 3;
	
    protected String mItemId;
    private String mItemDisplayName;
    private int mItemType;
    private String mItemPhoneNumber;
    
    public WaveAddressBookItemModel()
    {
        this.mItemId = null;
        this.mItemDisplayName = null;
        this.mItemType = 0;
        this.mItemPhoneNumber = null;
        
    }

    @Override
	public void update(WtcpAddressBookInfo addressBookInfo) {
		if (addressBookInfo == null) {
            throw new IllegalArgumentException("addressBookInfo cannot be null");
        }

        this.mItemId = addressBookInfo.itemUserName;
        this.mItemDisplayName = addressBookInfo.itemDisplayName;
        // itemType arrives as a string; parseInt throws NumberFormatException if it is null or not
        // a decimal integer, leaving the id and display name already updated.
        this.mItemType = Integer.parseInt(addressBookInfo.itemType);
        this.mItemPhoneNumber = addressBookInfo.itemPhoneNumber;
	}

	@Override
	public String getId() {
		return mItemId;
	}

	@Override
	public String getPrimaryText() {
		return getName();
	}

	@Override
	public String getSecondaryText(Context context) {
		
        String result = "";
        // Both null and empty phone numbers yield null, so callers only need a null check.
        if (WtcString.isNullOrEmpty(mItemPhoneNumber))
        {
            result = null;
        }
        else
        {
            result = mItemPhoneNumber;
        }
        return result;
	}

	@Override
	public boolean getIsEnabled() {
		return true;
	}

	@Override
	public boolean getActive() {
		return false;
	}

	@Override
	public ItemAction[] getActions(Context context) {
		return null;
	}

	@Override
	public int getActionImage() {
		
		// -1 is returned for type 0 and for any value outside 1 to 3; for example, an unrecognised
		// type 7 gives -1 rather than a drawable id.
		int actionImage = -1;
        switch(mItemType)
        {
            case ENDPOINT_ITEM_TYPE_WAVE:
            	actionImage = R.drawable.endpoint_type_wave;
                break;
            case ENDPOINT_ITEM_TYPE_RADIO:
            	actionImage = R.drawable.endpoint_type_radio;
                break;
            case ENDPOINT_ITEM_TYPE_PHONE:
            	actionImage = R.drawable.endpoint_type_phone;
                break;
            case ENDPOINT_ITEM_TYPE_UNKNOWN:
            default:
        }
        return actionImage;
	}
	
    public String toDebugString()
    {
        return getId() + ":" + WtcString.quote(getName());
    }
    
    public WaveAddressBookItemModel(String json) throws JSONException
    {
        this(new JSONObject(json));
    }

    private WaveAddressBookItemModel(JSONObject json) throws JSONException
    {
        // A missing id, name or phoneNumber key reads back as null, since put omits null values.
        // A missing type key makes getInt throw JSONException.
        mItemId = json.optString("id", null);
        mItemDisplayName = json.optString("name", null);
        mItemType = json.getInt("type");
        mItemPhoneNumber = json.optString("phoneNumber", null);
    }

    /**
     * A null id, name or phone number is dropped by put, which is how the JSON constructor's
     * optString reads them back as null; type is always written since it is an int.
     */
    public JSONObject toJsonObject() throws JSONException
    {
        JSONObject result = new JSONObject();
        result.put("id", getId());
        result.put("name", getName());
        result.put("type", getType());
        result.put("phoneNumber", getPhoneNumber());
        return result;
    }

    public String getName()
    {
        return mItemDisplayName;
    }
	
	public int getType() {
		
        return mItemType;
    }
	
	public String getPhoneNumber() {
		
        return mItemPhoneNumber;
    }
	
    @Override
    public String toString()
    {
        return "{id=" + getId() +
                ",name=" + WtcString.quote(getName()) +
                ",phoneNumber="+ WtcString.quote(getPhoneNumber())+"}";
    }
}
