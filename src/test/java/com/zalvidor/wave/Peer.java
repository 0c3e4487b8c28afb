/*
 * Drives a second signed-in user against a PttServer through WtcStack and stores each callback it
 * cares about as a named event. Callbacks call add, which appends {name, args...} to one list, and
 * the test then calls await, take or clear, which read the same list under this object's lock.
 * await idles the app's main looper while it polls, so the app and this peer both move forward
 * inside one test loop. signIn runs its steps in a fixed order: connect, proxy secured, session
 * open, then credentials, and waits for each one before starting the next.
 */
package com.zalvidor.wave;

import com.zalvidor.wave.stubs.server.PttServer;
import com.zalvidor.wave.thinclient.WtcClient;
import com.zalvidor.wave.thinclient.WtcConnectionStatistics;
import com.zalvidor.wave.thinclient.WtcProxyInfo;
import com.zalvidor.wave.thinclient.WtcStack;
import com.zalvidor.wave.thinclient.WtcStackListener;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The second party of the screen tests: another user signed in to the stand-in server through the project's
 * WtcStack, with a microphone the test feeds, a speaker that keeps what it plays, and every event recorded.
 */
final class Peer extends WtcStackListener {
	/**
	 * This microphone always reports that it is open, with level 0. Unlike the speaker it is kept
	 * as a field, so other code in the package can reach the same object the stack was built with.
	 */
	final WtcMediaDeviceMicrophone microphone = new WtcMediaDeviceMicrophone() {
		public boolean isOpen() { return true; }
		public void setLevel(int level) { }
		public int getLevel() { return 0; }
	};
	/**
	 * The stack is built in the constructor with this peer as its listener, so the stack's
	 * incoming messages arrive in the callbacks below.
	 */
	final WtcStack stack;
	/** Whether the peer answers call offers at once, as the app does (the app's UI spins while its call connects). */
	volatile boolean answersCalls;
	/**
	 * Holds the recorded events in arrival order, each entry being the event name followed by its
	 * arguments; it is only touched inside synchronized methods of this object.
	 */
	private final List<Object[]> events = new ArrayList<Object[]>();

	private Peer(WtcUri uri) {
		WtcMediaDeviceSpeaker speaker = new WtcMediaDeviceSpeaker() {
			public void setVolume(int volume) { }
			public boolean isOpen() { return true; }
			public int getVolume() { return 0; }
			@Override
			public void write(byte[] buffer, int offset, int length) {
				// Copies the slice so the recorded bytes stay fixed if the caller reuses the
				// array; each write becomes its own Media event holding one byte array.
				add("Media", Arrays.copyOfRange(buffer, offset, offset + length));
			}
		};
		stack = new WtcStack(microphone, speaker, new WtcConnectionStatistics(), null, new WtcUri[] { uri }, 1024);
		stack.setListener(this);
	}

	/** Signs in over wtcp:// with the key exchange and waits for the credentials answer. */
	static Peer signIn(PttServer server, String name, String password) throws Exception {
		Peer p = new Peer(WtcUriPlatform.parse("wtcp://127.0.0.1:" + server.getWtcpPort()));
		p.stack.connect();
		// Each await consumes its event. An error reply to session open or credentials is not
		// recorded, so a failed step shows up only as await's timeout error after 20 s.
		p.await("ProxySecured");
		p.stack.sendSessionOpen(new WtcInt8(1), new WtcInt8(2), new WtcInt8(120), "test");
		p.await("SessionOpen");
		p.stack.sendSetCredentials(name, password, WtcClient.LICENSE_DEFAULT, "");
		p.await("SetCredentials");
		return p;
	}

	/** Activates a channel, so the peer hears and is heard on it. */
	Peer activate(int channelId) throws Exception {
		stack.sendChannelSetActive(new WtcpChannelIdList(new int[] { channelId }));
		// Waits for the ChannelSetActive reply without looking at its error dictionary, so a
		// refused channel still returns normally.
		await("ChannelSetActive");
		return this;
	}

	private synchronized void add(String name, Object... args) {
		// For example, add("PhoneLineStatus", line, e) stores {"PhoneLineStatus", line, e}, while
		// a name with no arguments stores a one-element array.
		Object[] event = new Object[args.length + 1];
		event[0] = name;
		System.arraycopy(args, 0, event, 1, args.length);
		events.add(event);
	}

	/** Takes the first event of that name not taken yet, idling the app's main looper up to 20 s; returns its arguments. */
	Object[] await(final String name) throws Exception {
		// A one-slot array lets the anonymous Callable hand its result out, since it can only
		// capture final locals.
		final Object[][] found = new Object[1][];
		AppHost.idleUntil(name + " event at the peer", 20000, new Callable<Boolean>() {
			public Boolean call() {
				// Polled on each round of idleUntil, which idles the main looper about 20 ms and
				// sleeps about 20 ms between tries, then throws AssertionError once 20 s have
				// passed.
				found[0] = take(name);
				return found[0] != null;
			}
		});
		// For an event with no arguments this is an empty array, not null, so the wait still ends
		// as soon as the event appears.
		return found[0];
	}

	private synchronized Object[] take(String name) {
		// Scans from the oldest entry, so events of one name come out in the order they arrived.
		for (Object[] e : events) {
			if (e[0].equals(name)) {
				// List.remove uses equals, which for arrays is identity, so exactly this entry
				// goes; returning at once keeps the loop from running on after the list has
				// changed.
				events.remove(e);
				return Arrays.copyOfRange(e, 1, e.length);
			}
		}
		return null;
	}

	/** Drops the recorded events of that name. */
	synchronized void clear(String name) {
		// Iterates over a copy because removing from the list being iterated would throw
		// ConcurrentModificationException.
		for (Object[] e : new ArrayList<Object[]>(events))
			if (e[0].equals(name))
				events.remove(e);
	}

	protected void onCallProgress(WtcStack s, WtcpControlHeader h, WtcpCallProgress p) { add("CallProgress", p); }
	protected void onCallHangup(WtcStack s, WtcpControlHeader h, WtcpCallHangup c) { add("CallHangup", c); }
	protected void onCallAnswer(WtcStack s, WtcpControlHeader h, WtcpCallAnswer a) { add("CallAnswer", a); }
	protected void onCallOffer(WtcStack s, WtcpControlHeader h, WtcpCallOffer o) {
		// The offer is recorded before answering, so it is in the list even when the answer goes
		// out at once.
		add("CallOffer", o);
		// answersCalls is volatile, so a change made by the test is seen here without taking the
		// lock.
		if (answersCalls)
			s.sendCallAnswer(o.callId);
	}
	/**
	 * Callbacks with an empty body ignore their message, so nothing under such a name is ever
	 * recorded and awaiting it would only run into the timeout.
	 */
	protected void onChannelMute(WtcStack s, WtcpControlHeader h, WtcpChannelIdErrorDictionary d) { }
	protected void onChannelPushToTalk(WtcStack s, WtcpControlHeader h, WtcpChannelIdErrorDictionary d) { add("ChannelPushToTalk", d); }
	protected void onChannelSetActive(WtcStack s, WtcpControlHeader h, WtcpChannelIdErrorDictionary d) { add("ChannelSetActive", d); }
	protected void onAddressBook(WtcStack s, WtcpControlHeader h, WtcInt16 v, WtcpErrorCode e, WtcpAddressBookInfoList l) { }
	protected void onEndpointPropertiesSet(WtcStack s, WtcpControlHeader h, WtcpErrorCode e) { add("EndpointPropertiesSet", e); }
	protected void onEndpointPropertiesGet(WtcStack s, WtcpControlHeader h, WtcpErrorCode e) { }
	protected void onEndpointPropertiesGet(WtcStack s, WtcpControlHeader h, WtcpEndpointProperties p) { add("EndpointProperties", p); }
	protected void onEndpointLookup(WtcStack s, WtcpControlHeader h, int c, short p, short n, WtcpEndpointInfoList l) { }
	protected void onEndpointLookup(WtcStack s, WtcpControlHeader h, int c, WtcpErrorCode e) { }
	protected void onPing(WtcStack s, WtcpControlHeader h, short id) { }
	protected void onPhoneLineStatus(WtcStack s, WtcpControlHeader h, String line, WtcpErrorCode e) { add("PhoneLineStatus", line, e); }
	protected void onPhoneLinesSetActive(WtcStack s, WtcpControlHeader h, WtcpErrorCode e) { }
	/**
	 * Only the id of a successful answer is kept, so await("SetCredentials") returns a one-element
	 * array holding it.
	 */
	protected void onSetCredentials(WtcStack s, WtcpControlHeader h, String id, byte index, WtcpProfileInfoList p, WtcpChannelInfoList c, WtcpStringList l) { add("SetCredentials", id); }
	protected void onSetCredentials(WtcStack s, WtcpControlHeader h, WtcpErrorCode e, WtcpProfileInfoList p) { }
	protected void onSessionOpen(WtcStack s, WtcpControlHeader h, WtcpErrorCode e) { }
	/**
	 * The success form records "SessionOpen" with no arguments, while the error overload just
	 * above records nothing.
	 */
	protected void onSessionOpen(WtcStack s, WtcpControlHeader h, String id, WtcInt32 rate, WtcVersionString v) { add("SessionOpen"); }
	protected void onSessionClose(WtcStack s, WtcpControlHeader h, WtcpErrorCode e) { }
	protected void onSessionResume(WtcStack s, WtcpControlHeader h, WtcpErrorCode e, String id) { }
	protected void onDisconnected(WtcStack s, WtcInetSocketAddressPlatform a, Exception e, WtcConnectionStatistics st) { }
	protected void onProxyConnecting(WtcStack s, WtcInetSocketAddressPlatform a) { }
	protected void onProxyConnected(WtcStack s, WtcProxyInfo p, WtcInetSocketAddressPlatform a) { }
	protected void onProxySecuring(WtcStack s, int size) { }
	protected void onProxySecured(WtcStack s, int size) { add("ProxySecured"); }
	protected void onProxyLocating(WtcStack s, WtcUri locator) { }
	protected void onProxyLocated(WtcStack s, WtcProxyInfo[] proxies) { }
	protected void onMessageReceivedMedia(WtcStack s, WtcpMediaHeader h, int count) { }
	public void onCallMakeSent() { }
	/**
	 * Push-to-talk on and off keep only the error code, not the id.
	 */
	protected void onCallPushToTalkOff(WtcStack s, WtcpControlHeader h, WtcInt32 id, WtcpErrorCode e) { add("CallPushToTalkOff", e); }
	protected void onCallPushToTalkOn(WtcStack s, WtcpControlHeader h, WtcInt32 id, WtcpErrorCode e) { add("CallPushToTalkOn", e); }
	protected void onCallMake(WtcStack s, WtcpControlHeader h, WtcpCallInfo c) { add("CallMake", c); }
	protected void onCallDtmf(WtcStack s, WtcpControlHeader h, WtcpErrorCode e) { }
	protected void onCallDtmf(WtcStack s, WtcpControlHeader h) { }
	protected void onCallDtmf(WtcStack s, WtcpControlHeader h, WtcpCallDtmf d) { }
	public void enableAnalytics() { }
	public void disableAnalytics() { }
	protected void onChannelPropertiesGet(WtcStack s, WtcpControlHeader h, int c, WtcpErrorCode e) { }
	protected void onChannelPropertiesGet(WtcStack s, WtcpControlHeader h, int c, WtcpKeyValueList p) { }
	protected void onChannelActivity(WtcStack s, WtcpControlHeader h, WtcpErrorCode e) { }
	protected void onChannelActivity(WtcStack s, WtcpControlHeader h, WtcpChannelActivity a) { add("ChannelActivity", a); }
	protected void onChannelPropertiesSet(WtcStack s, WtcpControlHeader h, int c, WtcpErrorCode e) { }
	protected void onEndpointPropertyFilterSet(WtcStack s, WtcpControlHeader h, WtcpErrorCode e) { }
	protected short onPingRequestRxTimeout(WtcStack s, long max, long actual, short id) { return -1; }
	/**
	 * Keeps the source, name, channel, recipient and text, but not the time argument.
	 */
	protected void onTextMessageReceived(WtcStack s, String source, String name, int channel, String recipient, String text, int time) { add("TextMessage", source, name, channel, recipient, text); }
	protected void onConfigChange(WtcStack s, WtcpControlHeader h, boolean reconnect, int type, int channel, String uri, WtcpStringList lines) { }
}
