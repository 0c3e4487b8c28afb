/*
 * Carries an outcome code; the no-argument constructor defaults to Success, and the code cannot
 * change after construction.
 */
package com.zalvidor.wave.thinclient.model;

public class WSDKResponseModel {
	
	public enum Code {
		Success,
		Fail,
		UnsolicitedDisconnect
	}
	
	private Code mCode;
	
	public WSDKResponseModel() {
		mCode = Code.Success;
	}
	
	public WSDKResponseModel(Code responseCode) {
		this.mCode = responseCode;
	}
	
	public Code getCode() {
		return this.mCode;
	}
	
}
