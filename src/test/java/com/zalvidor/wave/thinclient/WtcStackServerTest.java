package com.zalvidor.wave.thinclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalvidor.wave.stubs.server.PttServer;
import com.zalvidor.wave.thinclient.media.WtcMediaDeviceMicrophone;
import com.zalvidor.wave.thinclient.media.WtcMediaDeviceSpeaker;
import com.zalvidor.wave.thinclient.net.WtcInetSocketAddressPlatform;
import com.zalvidor.wave.thinclient.net.WtcUri;
import com.zalvidor.wave.thinclient.net.WtcUriPlatform;
import com.zalvidor.wave.thinclient.protocol.headers.WtcpControlHeader;
import com.zalvidor.wave.thinclient.protocol.headers.WtcpMediaHeader;
import com.zalvidor.wave.thinclient.protocol.types.WtcpAddressBookInfoList;
import com.zalvidor.wave.thinclient.protocol.types.WtcpCallAnswer;
import com.zalvidor.wave.thinclient.protocol.types.WtcpCallDtmf;
import com.zalvidor.wave.thinclient.protocol.types.WtcpCallHangup;
import com.zalvidor.wave.thinclient.protocol.types.WtcpCallInfo;
import com.zalvidor.wave.thinclient.protocol.types.WtcpCallOffer;
import com.zalvidor.wave.thinclient.protocol.types.WtcpCallProgress;
import com.zalvidor.wave.thinclient.protocol.types.WtcpChannelActivity;
import com.zalvidor.wave.thinclient.protocol.types.WtcpChannelIdErrorDictionary;
import com.zalvidor.wave.thinclient.protocol.types.WtcpChannelIdList;
import com.zalvidor.wave.thinclient.protocol.types.WtcpChannelInfoList;
import com.zalvidor.wave.thinclient.protocol.types.WtcpEndpointInfo;
import com.zalvidor.wave.thinclient.protocol.types.WtcpEndpointInfoList;
import com.zalvidor.wave.thinclient.protocol.types.WtcpEndpointProperties;
import com.zalvidor.wave.thinclient.protocol.types.WtcpErrorCode;
import com.zalvidor.wave.thinclient.protocol.types.WtcpKeyValueList;
import com.zalvidor.wave.thinclient.protocol.types.WtcpProfileInfoList;
import com.zalvidor.wave.thinclient.protocol.types.WtcpStringList;
import com.zalvidor.wave.thinclient.util.WtcInt16;
import com.zalvidor.wave.thinclient.util.WtcInt32;
import com.zalvidor.wave.thinclient.util.WtcInt8;
import com.zalvidor.wave.thinclient.util.WtcVersionString;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The project's WtcStack against the stand-in PTT server on loopback: key exchange, sign-in,
 * floor, media, text and private calls.
 */
@RunWith(RobolectricTestRunner.class)
public class WtcStackServerTest {

	/**
	 * Replaced before every test by startServer; tests always read the actual ports back through
	 * getWtcpPort, getHttpPort and getHttpsPort.
	 */
	private PttServer server;
	/**
	 * Every Client made by connect is added here, so stopServer can disconnect it even when an
	 * assertion fails partway through a test.
	 */
	private final List<Client> clients = new ArrayList<Client>();

	@BeforeClass
	public static void trustServerCertificate() {
		// The trust store is set only when none was given from outside, so a system property
		// passed on the command line wins over this keystore file.
		if (System.getProperty("javax.net.ssl.trustStore") == null) {
			System.setProperty("javax.net.ssl.trustStore", new File("stubs/server/pttserver.p12").getAbsolutePath());
			System.setProperty("javax.net.ssl.trustStorePassword", PttServer.KEYSTORE_PASSWORD);
		}
	}

	@Before
	public void startServer() throws Exception {
		server = PttServer.start(0, 0, 0);
	}

	@After
	public void stopServer() {
		// Each stack is disconnected from the client side before the server goes away.
		for (Client c : clients)
			c.stack.disconnect();
		server.stop();
	}

	@Test
	public void signInOverWtcpWithKeyExchange() throws Exception {
		Client alice = signIn(wtcp(), "alice", "alice1");

		// Event arrays drop the name, so index 0 is the control header, followed by id, index,
		// profiles, channels and the string list. Thus [1] is the user id and [5] is the list,
		// which here holds 5550101.
		Object[] credentials = alice.await("SetCredentials");
		assertEquals("alice", credentials[1]);
		assertEquals(2, ((WtcpProfileInfoList) credentials[3]).size());
		WtcpChannelInfoList channels = (WtcpChannelInfoList) credentials[4];
		assertEquals(2, channels.size());
		assertEquals("[5550101]", credentials[5].toString());

		alice.stack.sendAddressBookRequest((short) 1, "*");
		// AddressBook events carry version, error and list, so [2] is the list; the "*" filter
		// gives four entries from this server.
		assertEquals(4, ((WtcpAddressBookInfoList) alice.await("AddressBook")[2]).size());
		// onPing records only headers whose op type is 2, so this waits for the server's answer to
		// id 7 rather than the request; [1] is the id that follows the header.
		alice.stack.sendPingRequest((short) 7);
		assertEquals((short) 7, alice.await("Ping")[1]);
	}

	@Test
	public void signInThroughTheHttpsAndHttpLocator() throws Exception {
		// The https locator goes first and relies on the trust store set in
		// trustServerCertificate; dave then signs in through the plain http locator.
		Client bob = signIn(WtcLocatorProxy.createLocatorUri("127.0.0.1:" + server.getHttpsPort(), true, "ANDROID", null), "bob", "bob1");
		assertEquals("bob", bob.await("SetCredentials")[1]);
		Client dave = signIn(WtcLocatorProxy.createLocatorUri("127.0.0.1:" + server.getHttpPort(), false, "ANDROID", null), "dave", "dave1");
		assertEquals("dave", dave.await("SetCredentials")[1]);

		// The locator refuses package code OTHER, so the stack never reaches a proxy and reports
		// the locator error as the Disconnected reason.
		Client stranger = connect(WtcLocatorProxy.createLocatorUri("127.0.0.1:" + server.getHttpPort(), false, "OTHER", null));
		Exception reason = (Exception) stranger.await("Disconnected")[0];
		assertEquals(WtcLocatorErrorCodes.UnsupportedPackageCode, ((WtcLocatorException.WtcLocatorErrorException) reason).errorCode);
	}

	@Test
	public void wrongPasswordGivesError7() throws Exception {
		Client alice = signIn(wtcp(), "alice", "wrong");

		// A wrong password produces SetCredentialsError carrying code 7, instead of
		// SetCredentials.
		assertEquals(7, ((WtcpErrorCode) alice.await("SetCredentialsError")[0]).getErrorCode());
	}

	@Test
	public void oneTalkerPerChannelAndItsMediaReachesTheOtherMember() throws Exception {
		Client alice = signedInOnChannel1("alice", "alice1");
		Client bob = signedInOnChannel1("bob", "bob1");
		alice.await("ChannelActivity"); // bob arrived

		alice.stack.sendChannelPushToTalk(new WtcpChannelIdList(new int[] { 1 }));
		// Code 0 for channel 1 means alice now holds the floor.
		assertEquals(0, talkResult(alice));
		WtcpEndpointInfo talker = (WtcpEndpointInfo) ((WtcpChannelActivity) bob.await("ChannelActivity")[0]).activityEndpoints.elementAt(0);
		assertEquals("alice", talker.getId());
		assertTrue(talker.isSpeaking());

		bob.stack.sendChannelPushToTalk(new WtcpChannelIdList(new int[] { 1 }));
		// While alice holds the floor, bob's request on the same channel is refused with code 19.
		assertEquals(19, talkResult(bob));

		byte[] frame = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20 };
		alice.microphone.onMicrophoneBuffer(frame, 0, frame.length);
		// alice's frame is sent as media and bob's speaker write records it; the 20 bytes must
		// arrive unchanged.
		assertArrayEquals(frame, (byte[]) bob.await("Media")[0]);
	}

	@Test
	public void textToTheChannelReachesTheOtherMember() throws Exception {
		Client alice = signedInOnChannel1("alice", "alice1");
		Client bob = signedInOnChannel1("bob", "bob1");

		// The empty string is the recipient argument; it comes back as the fourth field of the
		// event, after the channel number 1.
		alice.stack.sendTextMessage("meet at gate 4", 1, "");

		Object[] text = bob.await("TextMessage");
		assertEquals(Arrays.asList("alice", "Alice Archer", 1, "", "meet at gate 4"), Arrays.asList(text).subList(0, 5));
	}

	@Test
	public void privateCallOffersAnswersCarriesMediaAndHangsUp() throws Exception {
		Client alice = withPhoneLine("alice", "alice1", "5550101");
		Client bob = withPhoneLine("bob", "bob1", "5550102");

		// The call goes from alice's active line to bob's; both lines were set active by
		// withPhoneLine.
		alice.stack.sendCallMake((byte) 2, "5550101", "5550102");
		WtcpCallInfo made = (WtcpCallInfo) alice.await("CallMake")[0];
		assertTrue(made.errorCode.isOK());
		WtcpCallOffer offer = (WtcpCallOffer) bob.await("CallOffer")[0];
		assertEquals(made.callId, offer.callId);
		assertEquals("5550101", offer.fromNumber);
		// Progress 1 and then 2 arrive before bob answers, and 3 after he does. The values are
		// asserted in this order because await takes events in arrival order.
		assertEquals(1, ((WtcpCallProgress) alice.await("CallProgress")[0]).progress);
		assertEquals(2, ((WtcpCallProgress) alice.await("CallProgress")[0]).progress);

		bob.stack.sendCallAnswer(offer.callId);
		assertTrue(((WtcpCallAnswer) bob.await("CallAnswer")[0]).errorCode.isOK());
		assertEquals(3, ((WtcpCallProgress) alice.await("CallProgress")[0]).progress);

		bob.stack.sendCallPushToTalk(offer.callId, true);
		// onCallPushToTalkOn records the call id first and the error code second, hence [1].
		assertTrue(((WtcpErrorCode) bob.await("CallPushToTalkOn")[1]).isOK());
		byte[] frame = { 9, 8, 7, 6, 5, 4, 3, 2, 1 };
		bob.microphone.onMicrophoneBuffer(frame, 0, frame.length);
		assertArrayEquals(frame, (byte[]) alice.await("Media")[0]);

		alice.stack.sendCallHangup(made.callId);
		// The hangup is reported to both ends with the same call id.
		assertEquals(made.callId, ((WtcpCallHangup) alice.await("CallHangup")[0]).callId);
		assertEquals(made.callId, ((WtcpCallHangup) bob.await("CallHangup")[0]).callId);
	}

	/**
	 * Waits for the push-to-talk reply and returns the error code stored in it for channel 1,
	 * where 0 means success.
	 */
	private int talkResult(Client c) throws InterruptedException {
		WtcpChannelIdErrorDictionary result = (WtcpChannelIdErrorDictionary) c.await("ChannelPushToTalk")[0];
		return result.get(WtcInt32.valueOf(1, true)).getErrorCode();
	}

	/**
	 * Signs in and joins channel 1, then consumes the ChannelActivity roster that follows. Later
	 * awaits of ChannelActivity therefore see only new changes, such as another member arriving.
	 */
	private Client signedInOnChannel1(String name, String password) throws Exception {
		Client c = signIn(wtcp(), name, password);
		c.await("SetCredentials");
		c.stack.sendChannelSetActive(new WtcpChannelIdList(new int[] { 1 }));
		c.await("ChannelSetActive");
		c.await("ChannelActivity"); // the roster
		return c;
	}

	/**
	 * Signs in and activates one phone line; the first PhoneLineStatus argument must echo that
	 * line back.
	 */
	private Client withPhoneLine(String name, String password, String line) throws Exception {
		Client c = signIn(wtcp(), name, password);
		c.await("SetCredentials");
		c.stack.sendPhoneLineSetActive(line);
		assertEquals(line, c.await("PhoneLineStatus")[0]);
		return c;
	}

	private WtcUri wtcp() {
		return WtcUriPlatform.parse("wtcp://127.0.0.1:" + server.getWtcpPort());
	}

	/**
	 * The client is registered before connecting, so even a connection that fails is disconnected
	 * in stopServer.
	 */
	private Client connect(WtcUri uri) {
		Client c = new Client(uri);
		clients.add(c);
		c.stack.connect();
		return c;
	}

	/** Connects (key exchange included), opens the session and sends the credentials, as WtcClient does. */
	private Client signIn(WtcUri uri, String name, String password) throws InterruptedException {
		// Sessions are opened only after ProxySecured. The SessionOpen event carries id then
		// version, so [1] is the server version. Credentials are sent without waiting; callers
		// await SetCredentials or SetCredentialsError themselves.
		Client c = connect(uri);
		c.await("ProxySecured");
		c.stack.sendSessionOpen(new WtcInt8(1), new WtcInt8(2), new WtcInt8(120), "test");
		assertEquals("5.8.1.0", c.await("SessionOpen")[1].toString());
		c.stack.sendSetCredentials(name, password, WtcClient.LICENSE_DEFAULT, "");
		return c;
	}

	/** A WtcStack with a microphone fed by the test, a speaker that keeps what it plays, and a listener recording each event. */
	private static class Client extends WtcStackListener {
		/**
		 * Tests push frames straight into onMicrophoneBuffer. isOpen always reports true, while
		 * the level methods do nothing.
		 */
		final WtcMediaDeviceMicrophone microphone = new WtcMediaDeviceMicrophone() {
			public boolean isOpen() { return true; }
			public void setLevel(int level) { }
			public int getLevel() { return 0; }
		};
		final WtcStack stack;
		private final List<Object[]> events = new ArrayList<Object[]>();

		Client(WtcUri uri) {
			WtcMediaDeviceSpeaker speaker = new WtcMediaDeviceSpeaker() {
				public void setVolume(int volume) { }
				public boolean isOpen() { return true; }
				public int getVolume() { return 0; }
				@Override
				public void write(byte[] buffer, int offset, int length) {
					// Only offset to offset + length is copied, so the event keeps what was played
					// even if the buffer is written again later.
					add("Media", Arrays.copyOfRange(buffer, offset, offset + length));
				}
			};
			stack = new WtcStack(microphone, speaker, new WtcConnectionStatistics(), null, new WtcUri[] { uri }, 1024);
			// Registering this object routes every stack callback through the overrides below into
			// add.
			stack.setListener(this);
		}

		/**
		 * Builds an event with its name at index 0, followed by the callback arguments. It is
		 * synchronized with await, and notifyAll wakes a waiting await so it scans the list again.
		 */
		private synchronized void add(String name, Object... args) {
			Object[] event = new Object[args.length + 1];
			event[0] = name;
			System.arraycopy(args, 0, event, 1, args.length);
			events.add(event);
			notifyAll();
		}

		/** Takes the first event of that name not taken yet, waiting up to 20 s; returns its arguments. */
		synchronized Object[] await(String name) throws InterruptedException {
			// The deadline is fixed once, so wake-ups caused by other events do not extend the 20
			// s.
			long end = System.currentTimeMillis() + 20000;
			while (true) {
				for (Object[] e : events) {
					if (e[0].equals(name)) {
						// Removing inside the for-each loop works only because the method returns
						// at once, before the iterator moves on.
						events.remove(e);
						return Arrays.copyOfRange(e, 1, e.length);
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					throw new AssertionError("no " + name + " event; got " + names());
				// wait releases the lock so add can append. When it returns, early or not, the
				// loop rescans and recomputes the time left.
				wait(left);
			}
		}

		/**
		 * Lists the names of events still pending, for the timeout message; it is called only from
		 * await, with the lock held.
		 */
		private String names() {
			List<Object> names = new ArrayList<Object>();
			for (Object[] e : events)
				names.add(e[0]);
			return names.toString();
		}

		protected void onCallProgress(WtcStack s, WtcpControlHeader h, WtcpCallProgress p) { add("CallProgress", p); }
		protected void onCallHangup(WtcStack s, WtcpControlHeader h, WtcpCallHangup c) { add("CallHangup", c, h.getOpType()); }
		protected void onCallAnswer(WtcStack s, WtcpControlHeader h, WtcpCallAnswer a) { add("CallAnswer", a); }
		protected void onCallOffer(WtcStack s, WtcpControlHeader h, WtcpCallOffer o) { add("CallOffer", o); }
		protected void onChannelMute(WtcStack s, WtcpControlHeader h, WtcpChannelIdErrorDictionary d) { add("ChannelMute", d); }
		protected void onChannelPushToTalk(WtcStack s, WtcpControlHeader h, WtcpChannelIdErrorDictionary d) { add("ChannelPushToTalk", d); }
		protected void onChannelSetActive(WtcStack s, WtcpControlHeader h, WtcpChannelIdErrorDictionary d) { add("ChannelSetActive", d); }
		protected void onAddressBook(WtcStack s, WtcpControlHeader h, WtcInt16 v, WtcpErrorCode e, WtcpAddressBookInfoList l) { add("AddressBook", v, e, l); }
		/**
		 * Both endpoint-property error callbacks record under names ending in Error, so they never
		 * satisfy an await for the success event.
		 */
		protected void onEndpointPropertiesSet(WtcStack s, WtcpControlHeader h, WtcpErrorCode e) { add("EndpointPropertiesSetError", e); }
		protected void onEndpointPropertiesGet(WtcStack s, WtcpControlHeader h, WtcpErrorCode e) { add("EndpointPropertiesGetError", e); }
		protected void onEndpointPropertiesGet(WtcStack s, WtcpControlHeader h, WtcpEndpointProperties p) { add("EndpointProperties", p); }
		protected void onEndpointLookup(WtcStack s, WtcpControlHeader h, int c, short p, short n, WtcpEndpointInfoList l) { add("EndpointLookup", c, p, n, l); }
		protected void onEndpointLookup(WtcStack s, WtcpControlHeader h, int c, WtcpErrorCode e) { add("EndpointLookupError", c, e); }
		protected void onPing(WtcStack s, WtcpControlHeader h, short id) { if (h.getOpType() == 2) add("Ping", h, id); }
		protected void onPhoneLineStatus(WtcStack s, WtcpControlHeader h, String line, WtcpErrorCode e) { add("PhoneLineStatus", line, e); }
		protected void onPhoneLinesSetActive(WtcStack s, WtcpControlHeader h, WtcpErrorCode e) { add("PhoneLinesSetActive", e); }
		protected void onSetCredentials(WtcStack s, WtcpControlHeader h, String id, byte index, WtcpProfileInfoList p, WtcpChannelInfoList c, WtcpStringList l) { add("SetCredentials", h, id, index, p, c, l); }
		protected void onSetCredentials(WtcStack s, WtcpControlHeader h, WtcpErrorCode e, WtcpProfileInfoList p) { add("SetCredentialsError", e, p); }
		protected void onSessionOpen(WtcStack s, WtcpControlHeader h, WtcpErrorCode e) { add("SessionOpenError", e); }
		protected void onSessionOpen(WtcStack s, WtcpControlHeader h, String id, WtcInt32 rate, WtcVersionString v) { add("SessionOpen", id, v); }
		protected void onSessionClose(WtcStack s, WtcpControlHeader h, WtcpErrorCode e) { add("SessionClose", e); }
		protected void onSessionResume(WtcStack s, WtcpControlHeader h, WtcpErrorCode e, String id) { add("SessionResume", e, id); }
		protected void onDisconnected(WtcStack s, WtcInetSocketAddressPlatform a, Exception e, WtcConnectionStatistics st) { add("Disconnected", e); }
		/**
		 * Callbacks with empty bodies record nothing, so awaiting their names would always time
		 * out.
		 */
		protected void onProxyConnecting(WtcStack s, WtcInetSocketAddressPlatform a) { }
		protected void onProxyConnected(WtcStack s, WtcProxyInfo p, WtcInetSocketAddressPlatform a) { }
		protected void onProxySecuring(WtcStack s, int size) { }
		protected void onProxySecured(WtcStack s, int size) { add("ProxySecured"); }
		protected void onProxyLocating(WtcStack s, WtcUri locator) { }
		/**
		 * The cast keeps the array as one argument, instead of spreading its elements into the
		 * varargs.
		 */
		protected void onProxyLocated(WtcStack s, WtcProxyInfo[] proxies) { add("ProxyLocated", (Object) proxies); }
		protected void onMessageReceivedMedia(WtcStack s, WtcpMediaHeader h, int count) { }
		public void onCallMakeSent() { }
		protected void onCallPushToTalkOff(WtcStack s, WtcpControlHeader h, WtcInt32 id, WtcpErrorCode e) { add("CallPushToTalkOff", id, e); }
		protected void onCallPushToTalkOn(WtcStack s, WtcpControlHeader h, WtcInt32 id, WtcpErrorCode e) { add("CallPushToTalkOn", id, e); }
		protected void onCallMake(WtcStack s, WtcpControlHeader h, WtcpCallInfo c) { add("CallMake", c); }
		protected void onCallDtmf(WtcStack s, WtcpControlHeader h, WtcpErrorCode e) { }
		protected void onCallDtmf(WtcStack s, WtcpControlHeader h) { }
		protected void onCallDtmf(WtcStack s, WtcpControlHeader h, WtcpCallDtmf d) { }
		public void enableAnalytics() { }
		public void disableAnalytics() { }
		protected void onChannelPropertiesGet(WtcStack s, WtcpControlHeader h, int c, WtcpErrorCode e) { }
		protected void onChannelPropertiesGet(WtcStack s, WtcpControlHeader h, int c, WtcpKeyValueList p) { }
		protected void onChannelActivity(WtcStack s, WtcpControlHeader h, WtcpErrorCode e) { add("ChannelActivityError", e); }
		protected void onChannelActivity(WtcStack s, WtcpControlHeader h, WtcpChannelActivity a) { add("ChannelActivity", a); }
		protected void onChannelPropertiesSet(WtcStack s, WtcpControlHeader h, int c, WtcpErrorCode e) { }
		protected void onEndpointPropertyFilterSet(WtcStack s, WtcpControlHeader h, WtcpErrorCode e) { }
		protected short onPingRequestRxTimeout(WtcStack s, long max, long actual, short id) { return -1; }
		protected void onTextMessageReceived(WtcStack s, String source, String name, int channel, String recipient, String text, int time) { add("TextMessage", source, name, channel, recipient, text); }
		protected void onConfigChange(WtcStack s, WtcpControlHeader h, boolean reconnect, int type, int channel, String uri, WtcpStringList lines) { }
	}
}
