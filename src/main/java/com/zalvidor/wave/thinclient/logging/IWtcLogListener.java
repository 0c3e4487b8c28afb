/*
 * Receives lines accepted by WtcLog, either preformatted or as raw fields.
 */
package com.zalvidor.wave.thinclient.logging;

public interface IWtcLogListener {
	public void println(String msg);

	public void println(String tag, int level, String msg, Throwable throwable);

}
