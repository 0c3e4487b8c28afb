/*
 * Stand-in for the PTT server's side of one WTCP connection (see PttServer): framing, key
 * exchange and payload encryption through the project's WtcpMessage, headers and
 * WtcKexCryptoServerSimulator; every answer is computed from the server's state.
 */
package com.zalvidor.wave.stubs.server;

import com.zalvidor.wave.stubs.server.PttServer.Call;
import com.zalvidor.wave.stubs.server.PttServer.Channel;
import com.zalvidor.wave.stubs.server.PttServer.Profile;
import com.zalvidor.wave.stubs.server.PttServer.User;
import com.zalvidor.wave.thinclient.kexcrypto.WtcKexCryptoServerSimulator;
import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.protocol.WtcpConstants.WtcpEndpointFlags;
import com.zalvidor.wave.thinclient.protocol.WtcpMessage;
import com.zalvidor.wave.thinclient.protocol.WtcpMessagePool;
import com.zalvidor.wave.thinclient.protocol.headers.WtcpControlHeader;
import com.zalvidor.wave.thinclient.protocol.headers.WtcpHeader;
import com.zalvidor.wave.thinclient.protocol.headers.WtcpMediaHeader;
import com.zalvidor.wave.thinclient.protocol.types.WtcpChannelIdErrorDictionary;
import com.zalvidor.wave.thinclient.protocol.types.WtcpChannelIdList;
import com.zalvidor.wave.thinclient.protocol.types.WtcpChannelInfo;
import com.zalvidor.wave.thinclient.protocol.types.WtcpChannelInfoList;
import com.zalvidor.wave.thinclient.protocol.types.WtcpEndpointInfo;
import com.zalvidor.wave.thinclient.protocol.types.WtcpEndpointInfoList;
import com.zalvidor.wave.thinclient.protocol.types.WtcpErrorCode;
import com.zalvidor.wave.thinclient.protocol.types.WtcpKeyValueList;
import com.zalvidor.wave.thinclient.protocol.types.WtcpProfileInfo;
import com.zalvidor.wave.thinclient.protocol.types.WtcpProfileInfoList;
import com.zalvidor.wave.thinclient.protocol.types.WtcpStringList;
import com.zalvidor.wave.thinclient.util.IWtcMemoryStream;
import com.zalvidor.wave.thinclient.util.WtcInt16;
import com.zalvidor.wave.thinclient.util.WtcInt32;
import com.zalvidor.wave.thinclient.util.WtcInt8;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class PttSession extends Thread {
	private static final String TAG = WtcLog.TAG(PttSession.class);
	private static final WtcpMessagePool POOL = new WtcpMessagePool();
	private static final int NOT_AVAILABLE = 24, BAD_CALL = 21, BUSY = 19;

	private final PttServer srv;
	private final Socket socket;
	private final WtcKexCryptoServerSimulator kex = new WtcKexCryptoServerSimulator((short) 4);
	private final WtcpHeader.ExtendedNumber rxSequence = new WtcpHeader.ExtendedNumber();
	private final byte[] rxBlock = new byte[16], txBlock = new byte[16];
	private OutputStream out;
	private long txSequence;
	private int txControlSequence, txMediaSequence;
	private short lastPingId;
	private boolean closed;

	// Session state, guarded by the server's monitor.
	String sessionId;
	User user;
	String endpointId;
	final List<Channel> channelList = new ArrayList<Channel>();
	final Set<Integer> active = new HashSet<Integer>(), muted = new HashSet<Integer>();
	final List<String> lines = new ArrayList<String>();
	final Set<String> activeLines = new HashSet<String>(), known = new HashSet<String>();
	Set<String> filter;

	PttSession(PttServer srv, Socket socket) {
		super("PttSession-" + socket.getPort());
		this.srv = srv;
		this.socket = socket;
		setDaemon(true);
	}

	@Override
	public void run() {
		try {
			out = socket.getOutputStream();
			InputStream in = socket.getInputStream();
			byte[] header = new byte[4];
			while (readFully(in, header, 0, 4)) {
				WtcpMessage m = POOL.get();
				IWtcMemoryStream s = m.stream;
				s.setLength(4 + (((header[2] & 0xFF) << 8) | (header[3] & 0xFF)));
				System.arraycopy(header, 0, s.getBuffer(), 0, 4);
				if (!readFully(in, s.getBuffer(), 4, s.getLength() - 4))
					break;
				receive(m);
			}
		} catch (Exception e) {
			if (!closed)
				WtcLog.warn(TAG, "connection ended", e);
		} finally {
			synchronized (srv) {
				leave();
				if (user != null)
					user.properties.remove("D");
				user = null;
				srv.sessions.remove(this);
			}
			closeSocket();
		}
	}

	private static boolean readFully(InputStream in, byte[] buffer, int offset, int length) throws IOException {
		while (length > 0) {
			int n = in.read(buffer, offset, length);
			if (n < 0)
				return false;
			offset += n;
			length -= n;
		}
		return true;
	}

	private void receive(WtcpMessage m) throws Exception {
		WtcpHeader header = m.getHeader();
		header.loadNetworkToHostOrder(m.stream);
		rxSequence.small = header.getSequenceNumber();
		long sequence = header.extendSequenceNumber(rxSequence);
		switch (header.getMessageType()) {
		case 3:
			WtcpMessage reply = POOL.get((byte) 3);
			reply.payloadAppend(kex.simulateServerResponse(m.stream));
			transmit(reply);
			break;
		case 4:
			kex.decryptPayload(sequence, m, rxBlock);
			WtcpControlHeader control = (WtcpControlHeader) m.getSubHeader();
			synchronized (srv) {
				if (control.isRequest())
					request(control.getOpCode(), control.transactionId, m.stream);
			}
			break;
		case 5:
			kex.decryptPayload(sequence, m, rxBlock);
			if (((WtcpMediaHeader) m.getSubHeader()).getHas16BitCrcAfterHeader())
				m.stream.incPosition(2);
			synchronized (srv) {
				relay(m.stream);
			}
			break;
		default:
			WtcLog.warn(TAG, "ignoring message type " + header.getMessageType());
		}
	}

	private void request(int op, int tid, IWtcMemoryStream in) {
		if (user == null && op != 2 && op != 5 && op != 6 && op != 7) {
			WtcLog.warn(TAG, "request " + op + " before sign-in; ignored");
			return;
		}
		switch (op) {
		case 2: // Ping
			send(2, 2, tid, new WtcInt16(in.readInt16()));
			break;
		case 5: // SessionOpen: codec, scale, timeout, description [, device id]
			sessionId = srv.nextSessionId();
			send(2, 5, tid, sessionId, new WtcInt32(PttServer.PING_SECONDS), PttServer.VERSION);
			break;
		case 6: // SessionClose
			send(2, 6, tid);
			leave();
			sessionId = null;
			break;
		case 7:
			setCredentials(tid, in.readString(), in.readString(), in.readString(), in.readString());
			break;
		case 10:
			setActive(tid, new WtcpChannelIdList(in));
			break;
		case 12: { // ChannelActivity
			Channel c = mine(in.readInt32());
			if (c == null)
				send(4, 12, tid, i8(NOT_AVAILABLE));
			else
				activity(2, tid, c, srv.present(c), false);
			break;
		}
		case 13:
			pushToTalk(tid, new WtcpChannelIdList(in));
			break;
		case 14: { // ChannelMute: the whole muted set
			WtcpChannelIdList ids = new WtcpChannelIdList(in);
			WtcpChannelIdErrorDictionary result = new WtcpChannelIdErrorDictionary();
			muted.clear();
			for (Object id : ids) {
				Channel c = mine(((WtcInt32) id).value);
				if (c != null)
					muted.add(c.id);
				result.put((WtcInt32) id, new WtcpErrorCode(c == null ? NOT_AVAILABLE : 0));
			}
			send(2, 14, tid, result);
			break;
		}
		case 15: { // ChannelPropertiesGet
			int id = in.readInt32();
			WtcpStringList keys = new WtcpStringList(in);
			Channel c = mine(id);
			if (c == null) {
				send(4, 15, tid, new WtcInt32(id), i8(NOT_AVAILABLE));
			} else {
				WtcpKeyValueList all = new WtcpKeyValueList(c.properties);
				all.putAll(privateProperties(c));
				send(2, 15, tid, new WtcInt32(id), select(all, keys));
			}
			break;
		}
		case 16: { // ChannelPropertiesSet; "@" keys are the user's own
			int id = in.readInt32();
			WtcpKeyValueList values = new WtcpKeyValueList(in);
			Channel c = mine(id);
			if (c != null)
				for (Map.Entry<String, String> e : values.entrySet())
					(e.getKey().startsWith("@") ? privateProperties(c) : c.properties).put(e.getKey(), e.getValue());
			send(c == null ? 4 : 2, 16, tid, new WtcInt32(id), i8(c == null ? NOT_AVAILABLE : 0));
			break;
		}
		case 20:
			setProperties(tid, in.readString(), new WtcpKeyValueList(in));
			break;
		case 21:
			lookup(tid, in.readInt32(), in.readInt32(), in.readInt32(), in.readInt8(), in.readInt16(), in.readString());
			break;
		case 22: { // EndpointPropertiesGet
			String id = in.readString();
			WtcpStringList keys = new WtcpStringList(in);
			User u = WtcpEndpointInfo.ID_SELF.equals(id) ? user : srv.users.get(id.toLowerCase());
			if (u == null)
				send(4, 22, tid, i8(NOT_AVAILABLE));
			else
				send(2, 22, tid, id, select(properties(u), keys));
			break;
		}
		case 23: // EndpointPropertyFilterSet: type, "key;key;..."
			in.readInt32();
			filter = new HashSet<String>(Arrays.asList(in.readString().split(";")));
			send(2, 23, tid, i8(0));
			for (Channel c : channelList)
				if (active.contains(c.id))
					pushProperties(srv.present(c));
			break;
		case 30: { // PhoneLinesSetActive
			WtcpStringList wanted = new WtcpStringList(in);
			if (!lines.containsAll(wanted)) {
				send(4, 30, tid, i8(NOT_AVAILABLE));
				break;
			}
			Set<String> added = new LinkedHashSet<String>();
			for (Object line : wanted)
				if (!activeLines.contains(line))
					added.add((String) line);
			activeLines.clear();
			for (Object line : wanted)
				activeLines.add((String) line);
			send(2, 30, tid, i8(0));
			for (String line : added)
				send(3, 31, 0, line, i8(0));
			break;
		}
		case 32:
			callMake(tid, in.readInt8(), in.readString(), in.readString());
			break;
		case 34: { // CallAnswer
			int id = in.readInt32();
			Call call = srv.calls.get(id);
			if (call == null || call.callee != this || call.connected) {
				send(4, 34, tid, new WtcInt32(id), i8(BAD_CALL));
				break;
			}
			call.connected = true;
			send(2, 34, tid, new WtcInt32(id), i8(0));
			call.caller.send(3, 37, 0, new WtcInt32(id), i8(3));
			send(3, 37, 0, new WtcInt32(id), i8(3));
			break;
		}
		case 35: { // CallHangup
			int id = in.readInt32();
			Call call = srv.calls.get(id);
			if (call == null || (call.caller != this && call.callee != this)) {
				send(4, 35, tid, new WtcInt32(id), i8(BAD_CALL));
				break;
			}
			srv.calls.remove(id);
			send(2, 35, tid, new WtcInt32(id), i8(0));
			call.other(this).send(3, 35, 0, new WtcInt32(id), i8(0));
			break;
		}
		case 36: { // CallDtmf: relayed to the other party
			int id = in.readInt32();
			String digits = in.readString();
			Call call = srv.callOf(this);
			if (call == null || call.id != id) {
				send(4, 36, tid, i8(BAD_CALL));
				break;
			}
			send(2, 36, tid);
			call.other(this).send(3, 36, 0, new WtcInt32(id), digits);
			break;
		}
		case 38:
		case 39: { // CallPushToTalkOn / Off: one talker per call
			int id = in.readInt32();
			Call call = srv.callOf(this);
			int error = call == null || call.id != id || !call.connected ? BAD_CALL
					: op == 38 && call.talker != null && call.talker != this ? BUSY : 0;
			if (error == 0)
				call.talker = op == 38 ? this : call.talker == this ? null : call.talker;
			send(error == 0 ? 2 : 4, op, tid, new WtcInt32(id), i8(error));
			break;
		}
		case 50: { // AddressBook: version, filter
			in.readInt16();
			String search = in.readString();
			List<Object> items = new ArrayList<Object>();
			for (User u : srv.users.values())
				if (u != user && matches(u, search))
					items.addAll(Arrays.asList(u.name, u.displayName, "1", u.phone));
			items.addAll(0, Arrays.asList(new WtcInt16(1), i8(0), new WtcInt16(items.size() / 4)));
			send(2, 50, tid, items.toArray());
			break;
		}
		case 52: { // TextMessage: channel, recipient, text, properties
			int channelId = in.readInt32();
			String recipient = in.readString(), text = in.readString();
			send(2, 52, tid);
			WtcInt32 timestamp = new WtcInt32((int) (System.currentTimeMillis() / 1000));
			for (PttSession s : srv.sessions) // the sender gets it too: the client shows its own texts from this echo
				if (s.user != null && (recipient.isEmpty() ? s.mine(channelId) != null : recipient.equalsIgnoreCase(s.endpointId)))
					s.send(3, 52, 0, s == this ? WtcpEndpointInfo.ID_SELF : endpointId, user.displayName, new WtcInt32(channelId), recipient, text, timestamp);
			break;
		}
		default:
			WtcLog.warn(TAG, "request " + op + " not served");
			send(4, op, tid, i8(NOT_AVAILABLE));
		}
	}

	private void setCredentials(int tid, String name, String password, String license, String profileId) {
		User u = srv.users.get(name.toLowerCase());
		if (u == null || !(u.password.equals(password) || u.name.equals(srv.tokens.get(password)))) {
			send(4, 7, tid, i8(7));
			return;
		}
		if (u.profiles.isEmpty()) {
			send(4, 7, tid, i8(52));
			return;
		}
		WtcpProfileInfoList profiles = new WtcpProfileInfoList();
		for (String id : u.profiles)
			profiles.addElement(new WtcpProfileInfo(id, srv.profiles.get(id).name));
		int index = profileId.isEmpty() ? 0 : u.profiles.indexOf(profileId);
		if (index < 0) {
			send(4, 7, tid, i8(8), profiles);
			return;
		}
		leave();
		user = u;
		endpointId = u.name;
		Profile profile = srv.profiles.get(u.profiles.get(index));
		WtcpChannelInfoList channels = new WtcpChannelInfoList();
		for (Integer id : profile.channels) {
			Channel c = srv.channels.get(id);
			if (c != null && c.members.contains(u.name)) {
				channelList.add(c);
				channels.addElement(new WtcpChannelInfo(c.id, c.flags, c.name));
			}
		}
		if (!u.phone.isEmpty())
			lines.add(u.phone);
		// the optional trailing list carries the user's analytics setting, when the data file sets one
		WtcpStringList analytics = u.analytics.isEmpty() ? new WtcpStringList() : new WtcpStringList(new String[] { "enable_mobile_analytics", u.analytics });
		send(2, 7, tid, endpointId, i8(index), profiles, channels, new WtcpStringList(lines.toArray(new String[0])), analytics);
	}

	/** The requested set becomes the active set; members hear of arrivals and departures. */
	private void setActive(int tid, WtcpChannelIdList ids) {
		WtcpChannelIdErrorDictionary result = new WtcpChannelIdErrorDictionary();
		Set<Integer> wanted = new HashSet<Integer>();
		for (Object id : ids) {
			Channel c = mine(((WtcInt32) id).value);
			if (c != null)
				wanted.add(c.id);
			result.put((WtcInt32) id, new WtcpErrorCode(c == null ? NOT_AVAILABLE : 0));
		}
		List<Channel> joined = new ArrayList<Channel>(), left = new ArrayList<Channel>();
		for (Channel c : channelList) {
			if (wanted.contains(c.id) && active.add(c.id))
				joined.add(c);
			else if (!wanted.contains(c.id) && active.remove(c.id))
				left.add(c);
		}
		send(2, 10, tid, result);
		for (Channel c : left)
			depart(c);
		for (Channel c : joined) {
			// the channel's unique id ("%U"), which the client keys its groups by, is its decimal id here
			send(3, 15, 0, new WtcInt32(c.id), new WtcpKeyValueList(Collections.singletonMap("%U", String.valueOf(c.id))));
			activity(3, 0, c, srv.present(c), false);
			for (PttSession s : srv.present(c))
				if (s != this)
					s.activity(3, 0, c, Collections.singletonList(this), false);
		}
	}

	/** The requested set is where this session wants the floor; a channel has one talker. */
	private void pushToTalk(int tid, WtcpChannelIdList ids) {
		WtcpChannelIdErrorDictionary result = new WtcpChannelIdErrorDictionary();
		Set<Channel> changed = new LinkedHashSet<Channel>();
		Set<Integer> wanted = new HashSet<Integer>();
		for (Object id : ids)
			wanted.add(((WtcInt32) id).value);
		for (Channel c : channelList) {
			if (c.talker == this && !wanted.contains(c.id)) {
				c.talker = null;
				changed.add(c);
			}
		}
		for (Object id : ids) {
			Channel c = mine(((WtcInt32) id).value);
			int error = c == null || !active.contains(c.id) ? NOT_AVAILABLE : c.talker != null && c.talker != this ? BUSY : 0;
			if (error == 0 && c.talker == null) {
				c.talker = this;
				changed.add(c);
			}
			result.put((WtcInt32) id, new WtcpErrorCode(error));
		}
		send(2, 13, tid, result);
		for (Channel c : changed)
			for (PttSession s : srv.present(c))
				s.activity(3, 0, c, Collections.singletonList(this), false);
	}

	private void setProperties(int tid, String id, WtcpKeyValueList values) {
		if (!WtcpEndpointInfo.ID_SELF.equals(id) && !id.equalsIgnoreCase(endpointId)) {
			send(4, 20, tid, i8(NOT_AVAILABLE));
			return;
		}
		user.properties.putAll(values);
		send(2, 20, tid, i8(0));
		for (PttSession s : srv.sessions) {
			if (s.filter != null && s.known.contains(endpointId)) {
				WtcpKeyValueList changed = new WtcpKeyValueList(values);
				changed.keySet().retainAll(s.filter);
				if (!changed.isEmpty())
					s.send(3, 22, 0, s == this ? WtcpEndpointInfo.ID_SELF : endpointId, changed);
			}
		}
	}

	private void lookup(int tid, int channelId, int include, int exclude, byte pageSize, short page, String search) {
		Channel c = channelId == 0 ? null : mine(channelId);
		if (channelId != 0 && c == null) {
			send(4, 21, tid, new WtcInt32(channelId), i8(NOT_AVAILABLE));
			return;
		}
		List<WtcpEndpointInfo> found = new ArrayList<WtcpEndpointInfo>();
		for (User u : srv.users.values()) {
			if (c != null && !c.members.contains(u.name))
				continue;
			int flags = 0;
			for (PttSession s : c == null ? srv.sessions : srv.present(c))
				if (s.user == u)
					flags |= WtcpEndpointFlags.Visible | (c != null && c.talker == s ? WtcpEndpointFlags.Speaking : 0);
			flags |= u == user ? WtcpEndpointFlags.Self : 0;
			if (matches(u, search) && (include == 0 || (flags & include) != 0) && (flags & exclude) == 0)
				found.add(new WtcpEndpointInfo(u.name, flags, u.displayName));
		}
		int size = pageSize > 0 ? pageSize : Math.max(1, found.size());
		int pages = Math.max(1, (found.size() + size - 1) / size);
		WtcpEndpointInfoList result = new WtcpEndpointInfoList();
		for (int i = page * size; i < Math.min(found.size(), (page + 1) * size); i++)
			result.addElement(found.get(i));
		send(2, 21, tid, new WtcInt32(channelId), new WtcInt16(page), new WtcInt16(pages), result);
	}

	private void callMake(int tid, byte type, String line, String number) {
		PttSession callee = null;
		for (PttSession s : srv.sessions)
			if (s != this && s.user != null && s.activeLines.contains(s.user.phone)
					&& (number.equals(s.user.phone) || number.equalsIgnoreCase(s.endpointId)) && srv.callOf(s) == null)
				callee = s;
		if (callee == null || !activeLines.contains(line) || srv.callOf(this) != null) {
			send(4, 32, tid, new WtcInt32(0), number, i8(NOT_AVAILABLE));
			return;
		}
		Call call = new Call(srv.nextCallId(), this, callee);
		srv.calls.put(call.id, call);
		send(2, 32, tid, new WtcInt32(call.id), callee.user.phone, i8(0));
		send(3, 37, 0, new WtcInt32(call.id), i8(1)); // proceeding, then ringing
		callee.send(3, 33, 0, new WtcInt32(call.id), line, type == 1 ? "EP#" + endpointId : user.displayName, callee.user.phone);
		send(3, 37, 0, new WtcInt32(call.id), i8(2));
	}

	/** Media from the talker goes to the channel's other unmuted members, or to the call's other party. */
	private void relay(IWtcMemoryStream in) {
		Set<PttSession> to = new LinkedHashSet<PttSession>();
		for (Channel c : channelList)
			if (c.talker == this)
				for (PttSession s : srv.present(c))
					if (s != this && !s.muted.contains(c.id))
						to.add(s);
		Call call = srv.callOf(this);
		if (call != null && call.talker == this)
			to.add(call.other(this));
		for (PttSession s : to) {
			WtcpMessage m = POOL.get(new WtcpMediaHeader(false));
			m.payloadSet(in.getBuffer(), in.getPosition(), in.getLength() - in.getPosition());
			s.transmit(m);
		}
	}

	/** Drops floors, channels, calls and phone lines (sign-out, profile change, disconnect). */
	private void leave() {
		for (Channel c : channelList)
			if (active.remove(c.id))
				depart(c);
		Call call;
		while ((call = srv.callOf(this)) != null) {
			srv.calls.remove(call.id);
			call.other(this).send(3, 35, 0, new WtcInt32(call.id), i8(0));
		}
		channelList.clear();
		muted.clear();
		lines.clear();
		activeLines.clear();
		known.clear();
	}

	private void depart(Channel c) {
		muted.remove(c.id);
		if (c.talker == this)
			c.talker = null;
		for (PttSession s : srv.present(c))
			s.activity(3, 0, c, Collections.singletonList(this), true);
	}

	/** Sends ChannelActivity naming the given members (who talks, who is visible, who is self). */
	private void activity(int opType, int tid, Channel c, Collection<PttSession> who, boolean gone) {
		WtcpEndpointInfoList endpoints = new WtcpEndpointInfoList();
		for (PttSession s : who) {
			int flags = gone ? WtcpEndpointFlags.Gone
					: WtcpEndpointFlags.Visible | (c.talker == s ? WtcpEndpointFlags.Speaking : 0) | (s == this ? WtcpEndpointFlags.Self : 0);
			// a session's own endpoint is "1" (ID_SELF) in what it is told
			endpoints.addElement(new WtcpEndpointInfo(s == this ? WtcpEndpointInfo.ID_SELF : s.endpointId, flags, s.user.displayName));
		}
		send(opType, 12, tid, new WtcInt32(c.id), new WtcInt16(c.flags), new WtcInt16(srv.present(c).size()), endpoints);
		if (!gone)
			pushProperties(who);
	}

	/** Once a member is known to this session, its properties follow the filter. */
	private void pushProperties(Collection<PttSession> who) {
		if (filter == null)
			return;
		for (PttSession s : who) {
			if (known.add(s.endpointId)) { // its own too (as "1"): the client's own person and location come from these
				WtcpKeyValueList values = properties(s.user);
				values.keySet().retainAll(filter);
				send(3, 22, 0, s == this ? WtcpEndpointInfo.ID_SELF : s.endpointId, values);
			}
		}
	}

	private WtcpKeyValueList properties(User u) {
		WtcpKeyValueList values = new WtcpKeyValueList();
		values.put("%EP_SPC_ID", u.name);
		values.put("UN", u.name);
		values.put("N", u.displayName);
		values.put("CallAlias", u.phone);
		for (PttSession s : srv.sessions)
			if (s.user == u)
				values.put("D", "r");
		values.putAll(u.properties);
		return values;
	}

	private Map<String, String> privateProperties(Channel c) {
		Map<String, String> values = user.channelProperties.get(c.id);
		if (values == null)
			user.channelProperties.put(c.id, values = new WtcpKeyValueList());
		return values;
	}

	private static WtcpKeyValueList select(WtcpKeyValueList values, WtcpStringList keys) {
		if (!keys.isEmpty() && !keys.contains("*"))
			values.keySet().retainAll(keys);
		return values;
	}

	private static boolean matches(User u, String search) {
		String s = search.toLowerCase();
		return s.isEmpty() || s.equals("*") || u.name.contains(s) || u.displayName.toLowerCase().contains(s);
	}

	Channel mine(int id) {
		for (Channel c : channelList)
			if (c.id == id)
				return c;
		return null;
	}

	private static WtcInt8 i8(int value) {
		return new WtcInt8(value);
	}

	void ping() {
		if (sessionId != null)
			send(1, 2, 0, new WtcInt16(++lastPingId));
	}

	void send(int opType, int opCode, int tid, Object... items) {
		WtcpControlHeader control = new WtcpControlHeader(new WtcpControlHeader.WtcpVersionedOpCode(opType, opCode));
		control.transactionId = tid;
		transmit(POOL.get(control, items));
	}

	/** Numbers, encrypts and writes one message, as the client's connection manager does. */
	private synchronized void transmit(WtcpMessage m) {
		if (closed)
			return;
		try {
			WtcpHeader header = m.getHeader();
			IWtcMemoryStream s = m.stream;
			long sequence = txSequence++;
			header.setSequenceNumber(header.normalizeSequenceNumber(sequence));
			header.setPayloadLength(s.getLength() - 4);
			if (header.getMessageType() == 4) {
				WtcpControlHeader control = (WtcpControlHeader) m.getSubHeader();
				control.sequenceNumber = control.normalizeSequenceNumber(++txControlSequence);
				control.dumpHostToNetworkOrder(s);
				control.crc = control.calculateCrc(s.getBuffer(), s.getLength());
				m.setSubHeader(control);
			} else if (header.getMessageType() == 5) {
				WtcpMediaHeader media = (WtcpMediaHeader) m.getSubHeader();
				media.setSequenceNumber(media.normalizeSequenceNumber(++txMediaSequence));
				m.setSubHeader(media);
			}
			m.dumpHeaderHostToNetworkOrder();
			kex.encryptPayload(sequence, m, txBlock);
			out.write(s.getBuffer(), 0, s.getLength());
			out.flush();
		} catch (Exception e) {
			WtcLog.warn(TAG, "send failed", e);
			closeSocket();
		}
	}

	synchronized void closeSocket() {
		closed = true;
		try {
			socket.close();
		} catch (IOException e) {
			WtcLog.warn(TAG, "close", e);
		}
	}
}
