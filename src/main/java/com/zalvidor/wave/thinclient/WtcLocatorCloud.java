/*
 * Gets cloud credentials from a token service by building an https request URI and running
 * WtcLocator.locate on a worker thread while the caller waits. A HandlerThread posts a 15-second
 * timer that sets a shared flag. The caller polls the data and timeout flags every 50 ms, then
 * stops the timer and maps the outcome to a WtcLocatorResponse. The calling thread stays blocked
 * until the fetch succeeds, fails, or the timer fires.
 */
package com.zalvidor.wave.thinclient;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.net.WtcUri;
import com.zalvidor.wave.thinclient.net.WtcUriPlatform;
import com.zalvidor.wave.thinclient.util.WtcString;

import java.util.concurrent.atomic.AtomicBoolean;

public class WtcLocatorCloud extends WtcLocator {
	
	private static final String TAG = WtcLog.TAG(WtcLocatorCloud.class);
	
	protected static final String DEFAULT_WAVE_LOCATOR_PATH = "/WaveIdps/OAuth2Token";

	public static WtcUri createLocatorUri(String username, String password, String server, boolean scopes, String serverSelection) {

		WtcUri uriLocator;

		if (!WtcString.isNullOrEmpty(server)) {
			uriLocator = WtcUriPlatform.parse((server.regionMatches(true, 0, "https://", 0, 8) || server.regionMatches(true, 0, "http://", 0, 7) ? "" : "https://") + server);
		} else {
			// When no server is given, serverSelection is used as the host, always over https.
			uriLocator = WtcUriPlatform.parse("https://" + serverSelection);
		}
		
		WtcUri.Builder builder = uriLocator.buildUpon();

		// The URI's existing path goes through getUriPath, which appends the token path when it is
		// not already there.
		builder.path(getUriPath(uriLocator.getPath(), DEFAULT_WAVE_LOCATOR_PATH));

		uriLocator = builder.build();

		// verifyQuery keeps any value already in the server string's query, so these arguments
		// only fill in missing parameters.
		if (!WtcString.isNullOrEmpty(username))
			uriLocator = verifyQuery(uriLocator, "username", username);

		if (!WtcString.isNullOrEmpty(password))
			uriLocator = verifyQuery(uriLocator, "password", password);

		if (scopes)
			uriLocator = verifyQuery(uriLocator, "scopes", "voice_stack_access");

		return uriLocator;
	}

	public static WtcLocatorResponse getCloudLocatorCredentials(String username, String password, String server, String domain) {

		WtcLocatorResponse response = null;

		WtcLog.debug(TAG, "fetching cloudLocator for " + username);

		// Shared by the caller's polling loop and both background threads; the loop ends as soon
		// as either flag becomes true.
		final AtomicBoolean gotCloudData = new AtomicBoolean(false);
		final AtomicBoolean gotCloudLocatorTimeout = new AtomicBoolean(false);

		// Create background thread for a handler.
		HandlerThread handlerthreadLocatorCloudTimeout = new HandlerThread("LocatorCloudTimeout");
		handlerthreadLocatorCloudTimeout.start();

		// Create a Handler using the Looper from the background handler thread.
		Handler timeoutLocatorCloud = new Handler(handlerthreadLocatorCloudTimeout.getLooper());

		final Runnable timeoutLocatorCloudRunnable = new Runnable() {
			@Override
			public void run() {
				WtcLog.debug(TAG, "Cloud Locator timeout");
				gotCloudLocatorTimeout.set(true);
			}
		};

		// The timer starts before the URI is built and the worker starts, so the 15000 ms also
		// covers that work.
		timeoutLocatorCloud.postDelayed(timeoutLocatorCloudRunnable, 15000);

		// Fetch creds from cloud server
		final WtcUri uriCloud = createLocatorUri(username, password, server, true, domain);
		// A one-element array lets the anonymous worker hand its result to the caller. The worker
		// writes it before setting gotCloudData.
		final WtcLocatorResponse[] cloudResponse = new WtcLocatorResponse[1];

		Thread locatorCloudThread = new Thread (new Runnable() 
		{
			@Override
			public void run()
			{	
				try {
					cloudResponse[0] = WtcLocator.locate(uriCloud);
					gotCloudData.set(true);
					WtcLog.debug(TAG, "got Cloud Data");
				}
				catch (Exception e){
					// Any failure, including an error reply thrown by locate, is recorded as a
					// timeout and not as a separate error.
					gotCloudLocatorTimeout.set(true);
				}
			}
		});		

		// Start the cloudlocator thread
		locatorCloudThread.start();

		// The caller checks every 50 ms. The worker thread is not interrupted when the timeout
		// wins.
		while (!gotCloudData.get() && !gotCloudLocatorTimeout.get())
			SystemClock.sleep(50); 

		/* Got the cloud creds data or timeout - stop the timeout handler */
		timeoutLocatorCloud.removeCallbacks(timeoutLocatorCloudRunnable);
		// The pending callback is removed before the thread quits, so the timer cannot fire after
		// the result has been taken.
		handlerthreadLocatorCloudTimeout.quit();

		// The timeout flag is checked first, so when both flags are set the caller gets
		// CloudLocatorTimeout.
		if(gotCloudLocatorTimeout.get())
			response = new WtcLocatorResponse(WtcLocatorErrorCodes.CloudLocatorTimeout);
		else if (cloudResponse[0] == null)
			response = new WtcLocatorResponse(WtcLocatorErrorCodes.CloudLocatorCredentials);
		else
			response = cloudResponse[0];

		WtcLog.debug(TAG, "reurniing Cloud Data " + response.errorCode + ", " + response.cloudServer + ", " + response.cloudUserId);

		WtcLog.debug(TAG, "");
		return response;

	}
}
