/*
 * Mutable request holding the target person ID and the text to send to that person privately; both
 * values are stored as given, with no checks.
 */
package com.zalvidor.wave.thinclient.model;

public class WSDKPrivateTextMessageRequestModel {
	private String personID;
	private String textMessage;
	
	public WSDKPrivateTextMessageRequestModel(String personID, String textMessage) {
		super();
		this.personID = personID;
		this.textMessage = textMessage;
	}

	public String getPersonID() {
		return personID;
	}

	public void setPersonID(String personID) {
		this.personID = personID;
	}

	public String getTextMessage() {
		return textMessage;
	}

	public void setTextMessage(String textMessage) {
		this.textMessage = textMessage;
	}
}
