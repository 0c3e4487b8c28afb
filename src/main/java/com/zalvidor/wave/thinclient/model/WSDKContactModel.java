package com.zalvidor.wave.thinclient.model;

/**
 * One address book entry, linked to the endpoint (or system person) it was last seen as.
 * When the SPCID flag is set the latest identifier is a system person id and endpoint ids no
 * longer replace it.
 */
public class WSDKContactModel extends WSDKRenderable {

	protected String displayName;
	protected String userName;
	protected String type;
	protected String phoneNumber;
	protected Long latestStatus;
	protected String latestIdentifier;
	protected boolean isSPCID = false;

	public WSDKContactModel(String displayName, String userName, String type, String phoneNumber, Long latestStatus) {
		super();

		this.displayName = displayName;
		this.userName = userName;
		this.type = type;
		this.phoneNumber = phoneNumber;
		this.latestStatus = latestStatus;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public Long getLatestStatus() {
		return latestStatus;
	}

	public void setLatestStatus(Long latestStatus) {
		this.latestStatus = latestStatus;
	}

	public String getLatestIdentifier() {
		return latestIdentifier;
	}

	public void setEndpointId(String endpointId) {
		this.latestIdentifier = endpointId;
	}

	public boolean getSPCIDFlag() {
		return isSPCID;
	}

	public void setSPCIDFlag() {
		this.isSPCID = true;
	}

	/**
	 * Forgets the linked endpoint: identifier, SPCID flag and status.
	 */
	public void resetIdentifierData() {
		this.latestIdentifier = null;
		this.isSPCID = false;
		this.latestStatus = null;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("ID=").append(latestIdentifier).append(", ");
		sb.append("SPCID=").append(isSPCID).append(", ");
		sb.append("UN=").append(userName).append(", ");
		sb.append("D=").append(displayName);
		return sb.toString();
	}
}
