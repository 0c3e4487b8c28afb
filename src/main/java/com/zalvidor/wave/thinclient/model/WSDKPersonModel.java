/*
 * Models one endpoint of a person: identifier, phone number, username, display name, status bit
 * field, disposition, speaking state and an optional location, linked to its system person by
 * systemPersonId. The constructor marks the person as self when the identifier equals ID_SELF
 * ignoring case or the status carries the self flag. Identity is the identifier compared without
 * case: equals, hashCode and doesMatchByIdentifier follow that rule, and apart from the
 * same-instance case a null identifier matches nothing. A location at exactly latitude 0 and
 * longitude 0 is treated as absent and stored as null.
 */
package com.zalvidor.wave.thinclient.model;

import com.zalvidor.wave.thinclient.WtcClientEndpointLocation;
import com.zalvidor.wave.thinclient.protocol.WtcpConstants;

public class WSDKPersonModel extends WSDKRenderable {
	
	
	/**
	 * Identifier of the local user; it is compared ignoring case.
	 */
	public static final String ID_SELF = "1";
	
	protected String identifier;
	protected String phoneNumber;
	protected String username; 
	protected String displayName;
	protected Long status;
	protected String disposition;
	protected Boolean speaking;
	protected String systemPersonId;
	protected WtcClientEndpointLocation location;
	
	//will be overridden for self
	protected Boolean self = false;

	/**
	 * Self is set when either check passes: the identifier matches ID_SELF, or the status has the
	 * self flag. A null identifier or status skips its own check.
	 */
	public WSDKPersonModel(String systemPersonId, String displayName, String identifier, String phoneNumber, Long status, String username, String disposition, WtcClientEndpointLocation location, boolean speaking) {
		super();
		
		this.systemPersonId = systemPersonId;
		this.displayName = displayName;
		
		this.identifier = identifier;
		if (identifier != null && identifier.equalsIgnoreCase(ID_SELF)) {
			self = true;
		}
		
		this.phoneNumber = phoneNumber;
		
		this.status = status;
		if (status != null && WtcpConstants.WtcpEndpointFlags.isSelf(status)) {
			self = true;
		}
		
		this.username = username;
		this.disposition = disposition;
		this.location = location;
		this.speaking = speaking;
	}

	public WSDKPersonModel(String systemPersonId, String displayName, String identifier, String phoneNumber, Long status,	String username, boolean speaking) {
		this(systemPersonId, displayName, identifier, phoneNumber, status, username, null, null, speaking);
	}
	
	public String getSystemPersonId() {
		return systemPersonId;
	}

	public void setSystemPersonId(String systemPersonId) {
		this.systemPersonId = systemPersonId;
	}

	public String getDisposition() {
		return disposition;
	}

	public void setDisposition(String disposition) {
		this.disposition = disposition;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public Long getStatus() {
		return status;
	}

	public void setStatus(Long status) {
		this.status = status;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	
	/**
	 * A stored 0,0 location is cleared on read, so this returns null and later reads also see
	 * null.
	 */
	public WtcClientEndpointLocation getLocation()
	{
		if(this.location != null && this.location.getLatitude() == 0 && this.location.getLongitude() == 0)
		{
			this.location = null;
		}
		return this.location;
	}
	
	/**
	 * Applies the same 0,0 rule on write, so such a location is never kept.
	 */
	public void setLocation(WtcClientEndpointLocation location)
	{
		if(location != null && location.getLatitude() == 0 && location.getLongitude() == 0)
		{
			location = null;
		}
    	this.location = location;
    }

	public void setIsSpeaking(Boolean speaking) {
		this.speaking = speaking;
	}
	
	/**
	 * Reads only the identifier; the self field, which the status flag may also set, is not
	 * consulted.
	 */
	public Boolean isSelf() {
		return identifier != null ? (identifier.equalsIgnoreCase(ID_SELF)) : false;
	}

	public Boolean isSpeaking() {
		return this.speaking;
	}

	/**
	 * Callable exactly when a phone number is present, including an empty one.
	 */
	public Boolean isCallable()	{
		return phoneNumber != null;
	}
	
	@Override 
	public boolean equals(Object o)
	{
	    boolean result;

	    if (this == o) {
	        result = true;
	    } else if (o instanceof WSDKPersonModel) {
	        WSDKPersonModel person = (WSDKPersonModel) o;
	        // Uses the null-tolerant doesMatchByIdentifier, so a null identifier never matches.
	        result = doesMatchByIdentifier(person.getIdentifier());
	    } else {
	        result = false;
	    }
	    
	    return result;
	}
	
	/**
	 * Same lower-case fold as in WSDKGroupModel, so identifiers that differ only in case hash
	 * alike, matching equals; a null identifier gives 0.
	 */
	@Override
	public int hashCode() {
	    int h = 0;
	    if (identifier != null) {
	        for (int i = 0; i < identifier.length(); i++) {
	            h = 31 * h + Character.toLowerCase(Character.toUpperCase(identifier.charAt(i)));
	        }
	    }
	    return h;
	}
	
	/**
	 * False when either identifier is null; otherwise a case-insensitive comparison.
	 */
	public boolean doesMatchByIdentifier(String identifier) {
		boolean doesMatch = false;
		
		if (identifier != null && this.identifier != null)
		{
			if (identifier.equalsIgnoreCase(this.identifier))
			{
				doesMatch = true;
			}
		}
		
		return doesMatch;
	}
	
	/**
	 * Rejects only null and the empty string; a name of spaces still counts as valid.
	 */
	public boolean hasValidDisplayname() {
		return ((displayName != null) && (!displayName.equalsIgnoreCase("")));
	}

	/**
	 * Case-insensitive match that returns false when either ID is null.
	 */
	public boolean hasMatchingSystemPersonId(String systemPersonId) {
		return ((this.systemPersonId != null) && (systemPersonId != null) && (this.systemPersonId.equalsIgnoreCase(systemPersonId)));
	}
	
	/**
	 * Lists identifier, system person ID, location, username and display name; phone number,
	 * status and disposition are left out.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("ID=").append(identifier).append(", ");
		sb.append("SPCID=").append(systemPersonId).append(", ");
		sb.append("LOC=").append(this.location).append(", ");
		sb.append("UN=").append(username).append(", ");
		sb.append("D=").append(displayName);
		return sb.toString();
	}
	
}
