/*
 * Checks how createLocatorUri turns a configured server string into the URI the client contacts
 * first. A wtcp URI is kept exactly as given. An http URI, or a bare host:port, gets the /Locator
 * path and the package code as the pc query parameter. For the bare form, the boolean chooses
 * https or http.
 */
package com.zalvidor.wave.thinclient;

import android.app.Application;

import static org.junit.Assert.assertEquals;

import com.zalvidor.wave.thinclient.net.WtcUri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WtcLocatorProxyTest {

	@Test
	public void wtcpServerIsKept() {
		WtcUri uri = WtcLocatorProxy.createLocatorUri("wtcp://server.example:4600", false, "PC1", null);

		assertEquals("wtcp://server.example:4600", uri.toString());
	}

	@Test
	public void httpServerGetsLocatorPathAndPackageCode() {
		WtcUri uri = WtcLocatorProxy.createLocatorUri("http://server.example:8080", false, "PC1", null);

		assertEquals("http", uri.getScheme());
		assertEquals(8080, uri.getPort());
		assertEquals("/Locator", uri.getPath());
		assertEquals("PC1", uri.getQueryParameter("pc"));
	}

	@Test
	public void bareHostPortGivesHttpsThenHttp() {
		// true asks for https and false gives the http form, so a caller can try the first and
		// then fall back to the second.
		WtcUri first = WtcLocatorProxy.createLocatorUri("server.example:8443", true, "PC1", null);
		WtcUri fallback = WtcLocatorProxy.createLocatorUri("server.example:8443", false, "PC1", null);

		assertEquals("https://server.example:8443/Locator?pc=PC1", first.toString());
		assertEquals("http://server.example:8443/Locator?pc=PC1", fallback.toString());
	}
}
