/*
 * Runs WtcLocator.locate against a loopback HTTP server that answers /Locator with fixed text, and
 * checks how each reply becomes proxy addresses or an error code. Each test calls serve once,
 * which starts a new server and builds the locator URI for its port. tearDown stops the server
 * after every test.
 */
package com.zalvidor.wave.thinclient;

import android.app.Application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.zalvidor.wave.thinclient.WtcLocatorException.WtcLocatorErrorException;
import com.zalvidor.wave.thinclient.WtcLocatorException.WtcLocatorResponseInvalidException;
import com.zalvidor.wave.thinclient.net.WtcInetSocketAddressPlatform;
import com.zalvidor.wave.thinclient.net.WtcUri;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WtcLocatorTest {

	private HttpServer server;

	/** Serves the given XML at /Locator on a loopback port; returns the locator URI. */
	private WtcUri serve(final String xml) throws Exception {
		// Port 0 lets the system choose a free port, which is read back through getAddress when
		// the URI is built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/Locator", exchange -> {
			byte[] body = xml.getBytes(StandardCharsets.UTF_8);
			// Passing the exact body length sends a fixed Content-Length instead of chunked
			// encoding.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return WtcLocatorProxy.createLocatorUri("127.0.0.1:" + server.getAddress().getPort(), false, "PC1", null);
	}

	@After
	public void tearDown() {
		if (server != null) server.stop(0);
	}

	@Test
	public void replyGivesProxyAddresses() throws Exception {
		WtcUri uri = serve("<ServerResponse Error=\"0\"><Proxy Host=\"127.0.0.1\" Port=\"4600\"/><Proxy Host=\"127.0.0.1\"/></ServerResponse>");

		WtcLocatorResponse response = WtcLocator.locate(uri);

		assertEquals(2, response.proxyInfos.length);
		WtcInetSocketAddressPlatform first = response.proxyInfos[0].getInetSocketAddresses()[0];
		assertEquals("127.0.0.1:4600", first.toString());
		// The second Proxy element has no Port attribute, so 4502 is the port the response parsing
		// fills in for it.
		assertEquals(4502, response.proxyInfos[1].getInetSocketAddresses()[0].getPort());
	}

	@Test
	public void nonZeroErrorThrowsLocatorError() throws Exception {
		WtcUri uri = serve("<ServerResponse Error=\"2\"/>");

		try {
			WtcLocator.locate(uri);
			fail("expected WtcLocatorErrorException");
		} catch (WtcLocatorErrorException e) {
			// Error="2" in the reply maps to NoProxyFound and is thrown rather than returned.
			assertEquals(WtcLocatorErrorCodes.NoProxyFound, e.errorCode);
		}
	}

	/** The session's error handler tells an invalid reply apart from an empty one. */
	@Test(expected = WtcLocatorResponseInvalidException.class)
	public void replyThatIsNotXmlThrowsResponseInvalid() throws Exception {
		WtcLocator.locate(serve("Service Unavailable"));
	}

	@Test
	public void cloudErrorWithoutADescriptionGivesItsCode() throws Exception {
		// A reply shaped as Errors with Code 1 and no description is not thrown here; locate
		// returns a response whose errorCode is CloudLocatorCredentials.
		assertEquals(WtcLocatorErrorCodes.CloudLocatorCredentials, WtcLocator.locate(serve("<Errors><Code>1</Code></Errors>")).errorCode);
	}
}
