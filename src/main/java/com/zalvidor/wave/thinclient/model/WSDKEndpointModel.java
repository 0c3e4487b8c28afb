/*
 * Renderable endpoint entry with a display name and a settable integer UID that starts at 11;
 * isCallable here returns true unconditionally.
 */
package com.zalvidor.wave.thinclient.model;

public class WSDKEndpointModel extends WSDKRenderable {
	private Integer UID = 11;
	private String displayName;

	public WSDKEndpointModel()
	{
	}
	
	public WSDKEndpointModel(String displayName) {
		super();
		this.displayName = displayName;
	}
	
	public Integer getUID() {
		return UID;
	}
	public void setUID(Integer uID) {
		UID = uID;
	}
	public String getDisplayName() {
		return displayName;
	}
	public Boolean isCallable()
	{
		return true;
	}
}
