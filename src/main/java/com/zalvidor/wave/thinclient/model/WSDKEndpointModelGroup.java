/*
 * Endpoint subclass that only passes its display name up.
 */
package com.zalvidor.wave.thinclient.model;

public class WSDKEndpointModelGroup extends WSDKEndpointModel {

	public WSDKEndpointModelGroup(String displayName) {
		super(displayName);
	}

}
