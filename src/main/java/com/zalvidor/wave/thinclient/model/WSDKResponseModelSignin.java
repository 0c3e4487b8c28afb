/*
 * Sign-in response that can also carry alert text; the string constructor always sets code Fail,
 * and the other constructors leave the text null.
 */
package com.zalvidor.wave.thinclient.model;

public class WSDKResponseModelSignin extends WSDKResponseModel {
	
	private String mAlertText;
	
	public WSDKResponseModelSignin() {
		super();
	}
	
	public WSDKResponseModelSignin(WSDKResponseModel.Code responseCode) {
		super(responseCode);
	}
	
	public WSDKResponseModelSignin(String alertText) {
		super(WSDKResponseModel.Code.Fail);
		
		mAlertText = alertText;
	}
	
	public String getAlertText() {
		return mAlertText;
	}
}
