/*
 * Holds one address book entry as four strings, set from arguments or read from a stream in this
 * order: user name, display name, type, phone number. Both paths lowercase the user name and phone
 * number. Equality looks only at the user name.
 */
package com.zalvidor.wave.thinclient.protocol.types;

import com.zalvidor.wave.thinclient.util.IWtcMemoryStream;
import com.zalvidor.wave.thinclient.util.WtcString;

public class WtcpAddressBookInfo implements IWtcpReceivable {
	
	public String itemUserName;
	public String itemDisplayName;
	public String itemType;
	public String itemPhoneNumber;

	//  0 = "unknown"
	//  1 = "wave"
	//  2 = "radio"
	//  3 = "phone"
	public final static int TYPE_UNKNOWN = 0;
	public final static int TYPE_WAVE    = 1;
	public final static int TYPE_RADIO   = 2;
	public final static int TYPE_PHONE   = 3;

	public WtcpAddressBookInfo(String theUserName,String theDisplayName,
			String theType,String thePhoneNumber) {
		// theUserName and thePhoneNumber must not be null, because toLowerCase is called on both.
		itemUserName = theUserName.toLowerCase();
		itemDisplayName = theDisplayName;
		itemType = theType;
		itemPhoneNumber = thePhoneNumber.toLowerCase();
	}
	
	public WtcpAddressBookInfo(IWtcMemoryStream stream) {
		loadNetworkToHostOrder(stream);
	}
	
	@Override
	public void loadNetworkToHostOrder(IWtcMemoryStream stream) {
		itemUserName = stream.readString().toLowerCase();
		itemDisplayName = stream.readString();
		itemType = stream.readString();
		itemPhoneNumber = stream.readString().toLowerCase();
	}
	

	@Override
	public boolean equals(Object o) {
		if ( o == null ) return false;
		if ( !(o instanceof WtcpAddressBookInfo) ) return false;

		WtcpAddressBookInfo otherAddressBookInfo = (WtcpAddressBookInfo)o;

		// Entries with the same user name are equal, whatever their other fields hold. Because
		// both constructors lowercase the name, "Bob" and "bob" match.
		return itemUserName.equals(otherAddressBookInfo.itemUserName);
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();

		buf.append('(');
		buf.append("id=").append(WtcString.quote(itemUserName));
		buf.append(", displayName=").append(WtcString.quote(itemDisplayName));
		buf.append(", type=").append(WtcString.quote(itemType));
		buf.append(", phoneNumber=").append(WtcString.quote(itemPhoneNumber));
		buf.append(')');

		return buf.toString();
	}
}
