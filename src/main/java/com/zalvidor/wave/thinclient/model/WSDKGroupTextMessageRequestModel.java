/*
 * Mutable request holding the target group ID and the text to send to that group; both values are
 * stored as given, with no checks or defaults.
 */
package com.zalvidor.wave.thinclient.model;

public class WSDKGroupTextMessageRequestModel {
	private String groupID;
	private String textMessage;
	
	public WSDKGroupTextMessageRequestModel(String groupID, String textMessage) {
		super();
		this.groupID = groupID;
		this.textMessage = textMessage;
	}

	public String getGroupID() {
		return groupID;
	}

	public void setGroupID(String groupID) {
		this.groupID = groupID;
	}

	public String getTextMessage() {
		return textMessage;
	}

	public void setTextMessage(String textMessage) {
		this.textMessage = textMessage;
	}
}
