/*
 * Stand-in for the PTT server (WTCP over TCP), its HTTP locator and the cloud identity service
 * (https .../WaveIdps/OAuth2Token), for the tests and the start command. It listens on 127.0.0.1
 * only, reads its users, profiles and channels from pttserver.txt (test class path), and keeps the
 * live state: sessions, floors, calls, endpoint properties and issued access tokens. It uses the
 * project's protocol classes, so it runs inside Robolectric next to the app.
 */
package com.zalvidor.wave.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.zalvidor.wave.thinclient.logging.WtcLog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PttServer {
	private static final String TAG = WtcLog.TAG(PttServer.class);

	public static final String DATA = "/pttserver.txt";
	/** PKCS12 key store with the loopback certificate; also the trust store of the tests and the start. */
	public static final String KEYSTORE = "/pttserver.p12";
	public static final String KEYSTORE_PASSWORD = "changeit";
	public static final String LOCATOR_PATH = "/Locator";
	public static final String IDENTITY_PATH = "/WaveIdps/OAuth2Token";
	static final String VERSION = "5.8.1.0";
	static final int PING_SECONDS = 30;

	static class User {
		final String name, password, displayName, phone, analytics;
		final List<String> profiles = new ArrayList<String>();
		final Map<String, String> properties = new HashMap<String, String>();
		final Map<Integer, Map<String, String>> channelProperties = new HashMap<Integer, Map<String, String>>();

		User(String[] f) {
			name = f[0].toLowerCase();
			password = f[1];
			displayName = f[2];
			phone = f[3];
			profiles.addAll(list(f[4]));
			analytics = f.length > 5 ? f[5] : "";
		}
	}

	static class Profile {
		final String id, name;
		final List<Integer> channels = new ArrayList<Integer>();

		Profile(String[] f) {
			id = f[0];
			name = f[1];
			for (String c : list(f[2]))
				channels.add(Integer.valueOf(c));
		}
	}

	static class Channel {
		final int id, flags;
		final String name;
		final Set<String> members = new LinkedHashSet<String>();
		final Map<String, String> properties = new HashMap<String, String>();
		PttSession talker;

		Channel(String[] f) {
			id = Integer.parseInt(f[0]);
			name = f[1];
			flags = Integer.parseInt(f[2]);
			for (String m : list(f[3]))
				members.add(m.toLowerCase());
		}
	}

	static class Call {
		final int id;
		final PttSession caller, callee;
		boolean connected;
		PttSession talker;

		Call(int id, PttSession caller, PttSession callee) {
			this.id = id;
			this.caller = caller;
			this.callee = callee;
		}

		PttSession other(PttSession s) {
			return s == caller ? callee : caller;
		}
	}

	// All state below is guarded by this server's monitor.
	final Map<String, User> users = new LinkedHashMap<String, User>();
	final Map<String, Profile> profiles = new HashMap<String, Profile>();
	final Map<Integer, Channel> channels = new LinkedHashMap<Integer, Channel>();
	final Set<String> packageCodes = new HashSet<String>();
	final List<PttSession> sessions = new CopyOnWriteArrayList<PttSession>();
	final Map<Integer, Call> calls = new HashMap<Integer, Call>();
	final Map<String, String> tokens = new HashMap<String, String>();
	private int lastCallId, lastSessionId;

	private ServerSocket wtcp;
	private HttpServer http;
	private HttpsServer https;
	private ScheduledExecutorService pinger;

	public PttServer(InputStream data) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(data, StandardCharsets.UTF_8));
		for (String line; (line = reader.readLine()) != null;) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			int space = line.indexOf(' ');
			String[] f = line.substring(space + 1).split("\\|", -1);
			switch (line.substring(0, space)) {
			case "package": packageCodes.add(f[0]); break;
			case "user": User u = new User(f); users.put(u.name, u); break;
			case "profile": Profile p = new Profile(f); profiles.put(p.id, p); break;
			case "channel": Channel c = new Channel(f); channels.put(c.id, c); break;
			default: throw new IOException("bad line in server data: " + line);
			}
		}
		reader.close();
	}

	/** Loads pttserver.txt from the class path and listens on the given ports (0: any free one). */
	public static PttServer start(int wtcpPort, int httpPort, int httpsPort) throws Exception {
		PttServer server = new PttServer(PttServer.class.getResourceAsStream(DATA));
		server.listen(wtcpPort, httpPort, httpsPort);
		return server;
	}

	public void listen(int wtcpPort, int httpPort, int httpsPort) throws Exception {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		wtcp = new ServerSocket(wtcpPort, 50, loopback);
		Thread acceptor = new Thread(new Runnable() {
			public void run() {
				accept();
			}
		}, "PttServerAccept");
		acceptor.setDaemon(true);
		acceptor.start();

		http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
		http.createContext("/", this::locator);
		http.start();

		char[] password = KEYSTORE_PASSWORD.toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(PttServer.class.getResourceAsStream(KEYSTORE), password);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", this::locator);
		https.createContext(IDENTITY_PATH, this::identity);
		https.start();

		pinger = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "PttServerPing");
				t.setDaemon(true);
				return t;
			}
		});
		pinger.scheduleAtFixedRate(new Runnable() {
			public void run() {
				for (PttSession s : sessions)
					s.ping();
			}
		}, PING_SECONDS, PING_SECONDS, TimeUnit.SECONDS);
		WtcLog.info(TAG, "listening: wtcp " + getWtcpPort() + ", http " + getHttpPort() + ", https " + getHttpsPort());
	}

	public int getWtcpPort() {
		return wtcp.getLocalPort();
	}

	public int getHttpPort() {
		return http.getAddress().getPort();
	}

	public int getHttpsPort() {
		return https.getAddress().getPort();
	}

	public void stop() {
		try {
			wtcp.close();
		} catch (IOException e) {
			WtcLog.warn(TAG, "stop", e);
		}
		http.stop(0);
		https.stop(0);
		pinger.shutdownNow();
		for (PttSession s : sessions)
			s.closeSocket();
	}

	/** Closes the connections of the user's signed-in sessions, as a lost network would; returns how many. */
	public synchronized int drop(String userName) {
		int n = 0;
		for (PttSession s : sessions)
			if (s.user != null && s.user.name.equalsIgnoreCase(userName)) {
				s.closeSocket();
				n++;
			}
		return n;
	}

	private void accept() {
		while (!wtcp.isClosed()) {
			try {
				Socket socket = wtcp.accept();
				PttSession session = new PttSession(this, socket);
				sessions.add(session);
				session.start();
			} catch (IOException e) {
				if (!wtcp.isClosed())
					WtcLog.error(TAG, "accept", e);
			}
		}
	}

	synchronized int nextCallId() {
		return ++lastCallId;
	}

	synchronized String nextSessionId() {
		return "S" + (++lastSessionId);
	}

	/** The signed-in sessions that have the channel active. */
	List<PttSession> present(Channel c) {
		List<PttSession> result = new ArrayList<PttSession>();
		for (PttSession s : sessions)
			if (s.user != null && s.active.contains(c.id))
				result.add(s);
		return result;
	}

	Call callOf(PttSession s) {
		for (Call c : calls.values())
			if (c.caller == s || c.callee == s)
				return c;
		return null;
	}

	// HTTP locator: GET /Locator?pc=<package code> names this server's WTCP address.
	private void locator(HttpExchange x) throws IOException {
		String pc = query(x.getRequestURI().getRawQuery()).get("pc");
		int error = !"GET".equals(x.getRequestMethod()) || !LOCATOR_PATH.equalsIgnoreCase(x.getRequestURI().getPath()) ? 1
				: !packageCodes.contains(pc) ? 3 : 0;
		String body = error != 0 ? "<ServerResponse Error=\"" + error + "\"/>"
				: "<ServerResponse Error=\"0\"><Proxy Host=\"127.0.0.1\" Port=\"" + getWtcpPort() + "\"/></ServerResponse>";
		reply(x, error == 1 ? 404 : 200, body);
	}

	// Cloud identity: POST username=..&password=..&scopes=.. gives a Grant with an access token
	// that SetCredentials takes as the password.
	private void identity(HttpExchange x) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = x.getRequestBody();
		byte[] buffer = new byte[1024];
		for (int n; (n = in.read(buffer)) != -1;)
			body.write(buffer, 0, n);
		Map<String, String> form = query(new String(body.toByteArray(), StandardCharsets.UTF_8));
		String name = form.get("username") == null ? "" : form.get("username").toLowerCase();
		String answer;
		synchronized (this) {
			User u = users.get(name);
			if (!"POST".equals(x.getRequestMethod()) || u == null || !u.password.equals(form.get("password"))) {
				answer = "<Errors><Code>1</Code><Description>Invalid username or password</Description></Errors>";
			} else {
				String token = UUID.randomUUID().toString();
				tokens.put(token, u.name);
				answer = "<Grant><Uri>wtcp://127.0.0.1:" + getWtcpPort() + "</Uri><UserId>" + u.name + "</UserId><AccessToken>" + token
						+ "</AccessToken></Grant>";
			}
		}
		reply(x, 200, answer);
	}

	private static void reply(HttpExchange x, int code, String body) throws IOException {
		byte[] bytes = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + body).getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		x.sendResponseHeaders(code, bytes.length);
		OutputStream out = x.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static Map<String, String> query(String query) throws IOException {
		Map<String, String> result = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					result.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return result;
	}

	static List<String> list(String commaSeparated) {
		return commaSeparated.trim().isEmpty() ? new ArrayList<String>() : Arrays.asList(commaSeparated.trim().split("\\s*,\\s*"));
	}
}
