package com.zalvidor.wave.thinclient.net;

import java.net.SocketException;

/**
 * SocketException subtype, so handlers written for SocketException, such as
 * isRemoteConnectionClosed, accept it.
 */
public class WtcSocketExceptionPlatform extends SocketException {
	/**
     * Constructs a new {@code SocketException} with the current stack trace.
     */
	public WtcSocketExceptionPlatform(){
		super();
	}
	
	
    /**
     * Constructs a new {@code SocketException} with the current stack trace
     * and the specified detail message.
     * 
     * @param detailMessage
     *            the detail message for this exception.
     */
	public WtcSocketExceptionPlatform(String detailMessage){
		super(detailMessage);
	}
}
