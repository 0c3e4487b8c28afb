package com.zalvidor.wave.thinclient.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import com.zalvidor.wave.AppHost;
import com.zalvidor.wave.ApplicationWave;
import com.zalvidor.wave.stubs.server.PttServer;
import com.zalvidor.wave.thinclient.WtcClientChannel;
import com.zalvidor.wave.thinclient.WtcWeakReferenceHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's own session controller, as ApplicationWave creates it, against the stand-in server: sign-in and the
 * reconnect after the server connection drops.
 */
@RunWith(RobolectricTestRunner.class)
public class WaveSessionControllerServerTest {

	/**
	 * Matches the output of activeChannels(): the names sorted and joined by List.toString.
	 */
	private static final String CHANNELS = "[All Hands, Dispatch]";

	private PttServer server;
	private WaveSessionController session;
	/** "what/arg1" of every message the session reports to its attached handlers. */
	private final List<String> messages = new ArrayList<String>();
	/**
	 * The handler reaches the list through a weak reference, so the list is also held strongly by
	 * the field above for the whole test.
	 */
	private final WtcWeakReferenceHandler<List<String>> handler = new WtcWeakReferenceHandler<List<String>>(messages) {
		@Override
		protected void handleMessage(List<String> list, Message m) {
			list.add(m.what + "/" + m.arg1);
		}
	};

	@Before
	public void setUp() throws Exception {
		server = AppHost.boot();
		session = ((ApplicationWave) RuntimeEnvironment.getApplication()).getSession();
		session.attach(handler);
	}

	@After
	public void tearDown() {
		session.requestSignout();
		server.stop();
	}

	@Test
	public void signsInWithTheServersChannelsAndSignsInAgainWhenTheConnectionDrops() throws Exception {
		// Filled from the session's preferences, then pointed at the local server's wtcp port with
		// the test user.
		WaveConnectInfo info = new WaveConnectInfo(session.getPreferences(), null);
		info.setServer("wtcp://127.0.0.1:" + server.getWtcpPort());
		info.setUsername("bob");
		info.setPassword("bob1");

		session.requestSignin(info);
		AppHost.idleUntil("RESPONSE_SIGNIN and the channels", 20000,
				() -> messages.contains(WaveSessionController.Messages.RESPONSE_SIGNIN + "/0") && CHANNELS.equals(activeChannels()));
		assertTrue(session.isConnected());

		// Cleared so that the checks below see only the messages caused by the drop.
		messages.clear();
		// The server must report 1 for "bob", which shows the sign-in above reached it as that
		// user.
		assertEquals(1, server.drop("bob"));
		AppHost.idleUntil("signed in again", 20000,
				() -> messages.contains(WaveSessionController.Messages.CHANNELS_AND_ENDPOINTS_READY + "/0") && CHANNELS.equals(activeChannels()));
		assertTrue(session.isConnected());
		// Finds the first CLIENT_DISCONNECTED message, or ends at messages.size() if there is
		// none. With none, that index is past every element, so the assertion below fails.
		int disconnected = 0;
		while (disconnected < messages.size() && !messages.get(disconnected).startsWith(WaveSessionController.Messages.CLIENT_DISCONNECTED + "/"))
			disconnected++;
		// The disconnect must come before the readiness message. For example, in
		// [CLIENT_DISCONNECTED/x, CHANNELS_AND_ENDPOINTS_READY/0] the indices are 0 < 1.
		assertTrue(messages.toString(), disconnected < messages.indexOf(WaveSessionController.Messages.CHANNELS_AND_ENDPOINTS_READY + "/0"));
		// disconnectedRequestSignIn (the reconnect timer's call) reports no RESPONSE_SIGNIN
		assertFalse(messages.contains(WaveSessionController.Messages.RESPONSE_SIGNIN + "/0"));
	}

	/** The names of the activated channels, sorted. */
	private String activeChannels() {
		// Gives "[]" until the channel manager and its activated channels exist, so the polls
		// above can call this before sign-in completes.
		List<String> names = new ArrayList<String>();
		if (session.getChannelManager() != null && session.getChannelManager().getActivatedChannels() != null)
			for (WtcClientChannel c : Collections.list(session.getChannelManager().getActivatedChannels()))
				names.add(c.getName());
		Collections.sort(names);
		return names.toString();
	}
}
