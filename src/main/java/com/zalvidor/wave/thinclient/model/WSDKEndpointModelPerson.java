/*
 * Endpoint subclass that only passes its display name up.
 */
package com.zalvidor.wave.thinclient.model;

public class WSDKEndpointModelPerson extends WSDKEndpointModel {

	public WSDKEndpointModelPerson(String displayName) {
		super(displayName);
	}
}
