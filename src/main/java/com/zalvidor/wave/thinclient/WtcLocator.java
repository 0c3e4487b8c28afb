/*
 * Fetches a locator reply over the network and supplies string and URI helpers for building
 * locator request addresses. locate passes the URI to WtcNet.makeRequestXml and turns the XML root
 * into a WtcLocatorResponse, whose constructor can throw the invalid or error exceptions. The
 * helpers add default query parameters, attach a locator path, and add or detect a scheme prefix.
 */
package com.zalvidor.wave.thinclient;

import com.zalvidor.wave.thinclient.WtcLocatorException.WtcLocatorErrorException;
import com.zalvidor.wave.thinclient.WtcLocatorException.WtcLocatorResponseEmptyException;
import com.zalvidor.wave.thinclient.WtcLocatorException.WtcLocatorResponseInvalidException;
import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.net.WtcNet;
import com.zalvidor.wave.thinclient.net.WtcUri;
import com.zalvidor.wave.thinclient.util.WtcString;

import java.io.IOException;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

public class WtcLocator
{
	private static final String TAG = WtcLog.TAG(WtcLocator.class);

	// public constructor
	public WtcLocator()
	{
	}
	
	
	/**
	 * Makes a synchronous, blocking request to the locator service
     * @throws java.io.IOException
     * @throws com.zalvidor.wave.thinclient.WtcLocatorException.WtcLocatorResponseInvalidException
     * @throws com.zalvidor.wave.thinclient.WtcLocatorException.WtcLocatorResponseEmptyException
     * @throws com.zalvidor.wave.thinclient.WtcLocatorException.WtcLocatorErrorException
	 */
    public static WtcLocatorResponse locate(WtcUri uriLocator) throws IOException,
            WtcLocatorResponseInvalidException, WtcLocatorResponseEmptyException, WtcLocatorErrorException
    {
		// Logs the URI without its query, so parameters such as the username and password added by
		// createLocatorUri are not written to the log.
		WtcLog.info(TAG, "+locate(" + withoutQuery(uriLocator) + ")");
		WtcLocatorResponse response = null;

		Element xmlDoc = null;

		xmlDoc = WtcNet.makeRequestXml(uriLocator);
		// A null root means the reply had no usable body; in that case the exit log line is never
		// written.
		if (xmlDoc == null)
			throw new WtcLocatorResponseEmptyException();

		WtcLog.info(TAG, "-locate(" + withoutQuery(uriLocator) + ")");

		response = new WtcLocatorResponse(xmlDoc);
		return response;
	}

	public static String withoutQuery(WtcUri uri)
	{
		String s = String.valueOf(uri);
		int i = s.indexOf('?');
		return (i < 0) ? s : s.substring(0, i);
	}

	protected static WtcUri verifyQuery(WtcUri uri, String key, long defaultValue)
	{
		return verifyQuery(uri, key, String.valueOf(defaultValue));
	}

	protected static WtcUri verifyQuery(WtcUri uri, String key, String defaultValue)
	{
		String queryParameter = uri.getQueryParameter(key);

		// A parameter is added only when it is missing or empty; an existing value is kept.
		if (WtcString.isNullOrEmpty(queryParameter)) {
			WtcUri.Builder builder = uri.buildUpon();

			builder.appendQueryParameter(key, defaultValue);

			uri = builder.build();
		}

		return uri;
	}
	
	public static String getUriPath(String path, String defaultLocatorPath)
	{
		WtcLog.info(TAG, "path: '" + path + "'");
		if (path != null)
		{
			StringBuilder ret = new StringBuilder(path);
			// The default path is appended once, without its leading slash when path already ends
			// in "/". Example: "/" plus "/WaveIdps/OAuth2Token" gives "/WaveIdps/OAuth2Token".
			if (!path.endsWith(defaultLocatorPath))
			{
				if (path.endsWith("/"))
					ret.append(defaultLocatorPath.substring(1));
				else
					ret.append(defaultLocatorPath);
			}
			// Drops the first character of the combined path, so the example above returns
			// "WaveIdps/OAuth2Token".
			path = ret.substring(1);
		}
		return path;
	}
	
	protected static String prependRequestProtocol(String uriString, boolean ssl)
	{
		if (WtcString.isNullOrEmpty(uriString))
			throw new IllegalArgumentException("uriString cannot be null or empty");
		if (isServerProtocolString(uriString) == false)
			if (ssl)
				uriString = "https://" + uriString;
			else
				uriString = "http://" + uriString;
		return uriString;
	}

	public static boolean isServerProtocolString(String server)
	{
		// lookingAt anchors the match at the start without requiring the whole string to match.
		// Lowercasing makes both prefix tests case-insensitive.
		return (server != null) && ((server.toLowerCase().startsWith("wtcp://") == true) || (Pattern.compile("^https?://").matcher(server.toLowerCase()).lookingAt()));
	}
}
