/*
 * Renderable header row carrying only a display name, set at construction and replaceable through
 * its setter.
 */
package com.zalvidor.wave.thinclient.model;

public class WSDKHeaderModel extends WSDKRenderable {
	private String mDisplayName;

	public WSDKHeaderModel(String displayName) {
		this.mDisplayName = displayName;
	}

	public String getDisplayName() {
		return this.mDisplayName;
	}

	public void setDisplayName(String mDisplayName) {
		this.mDisplayName = mDisplayName;
	}
}
