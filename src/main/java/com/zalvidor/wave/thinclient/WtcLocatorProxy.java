package com.zalvidor.wave.thinclient;

import com.zalvidor.wave.thinclient.net.WtcUri;
import com.zalvidor.wave.thinclient.net.WtcUriPlatform;
import com.zalvidor.wave.thinclient.util.WtcString;

/**
 * The enterprise locator: an http(s) service that answers with the proxies to connect to. A
 * wtcp:// server string names the proxy itself and is kept as it is.
 */
public class WtcLocatorProxy extends WtcLocator {

	protected static final String DEFAULT_LOCATOR_PATH = "/Locator";

	/**
	 * @param server wtcp://host[:port], http(s)://host[:port][/path] or host[:port]
	 * @param ssl for a server without a protocol: true gives https, false http
	 * @param packageCode sent as "pc"
	 * @param version sent as "ver" when not empty
	 */
	public static WtcUri createLocatorUri(String server, boolean ssl, String packageCode, String version) {

		String uriString = prependRequestProtocol(server, ssl);

		WtcUri uriLocator = WtcUriPlatform.parse(uriString);

		if ("wtcp".equalsIgnoreCase(uriLocator.getScheme()))
			return uriLocator;

		String path = uriLocator.getPath();

		WtcUri.Builder builder = uriLocator.buildUpon();

		builder.path(getUriPath(path == null ? "" : path, DEFAULT_LOCATOR_PATH));

		uriLocator = builder.build();

		if (!WtcString.isNullOrEmpty(packageCode))
			uriLocator = verifyQuery(uriLocator, "pc", packageCode);

		if (!WtcString.isNullOrEmpty(version))
			uriLocator = verifyQuery(uriLocator, "ver", version);

		return uriLocator;
	}
}
