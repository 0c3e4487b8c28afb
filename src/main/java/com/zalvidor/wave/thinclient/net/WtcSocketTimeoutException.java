/*
 * SocketTimeoutException subtype that carries no detail message.
 */
package com.zalvidor.wave.thinclient.net;

import java.net.SocketTimeoutException;

public class WtcSocketTimeoutException extends SocketTimeoutException {
    public WtcSocketTimeoutException(){
    	super();
    }
}
