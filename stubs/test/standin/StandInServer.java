// Stand-in for the servers the app calls, which can't be had here: the game data server, the redeem
// server and the analytics server, as one small HTTP server on loopback and an HTTPS one beside it. The app
// reaches them through the JVM's http.proxyHost/http.proxyPort and https.proxyHost/https.proxyPort settings
// (useAsProxy; a CONNECT to any host is tunnelled to the HTTPS server), so no run calls the hosts the code
// names. The HTTPS server's certificate is made by keytool for the game data host, and only useAsProxy trusts it.
//   GET /Cars2/GooglePlay/<file>  over HTTPS: the file of that name in the folder given, else 404
//   GET /as/s                     {"status":"ok","data":<settings.json of the folder given>}, its query kept
//   POST /as/e                    a deflated JSON array of events, kept in events()
//   GET /?exchangecode/codeVerifi/code=..&timestamp=..&canal=..&appid=..&uid=..&status=..&sign=..
//                                 checks a redeem code added with addRedeemCode
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class StandInServer {
	private static final String GAME_DATA_HOST = "203.0.113.10";
	private final HttpServer server;
	private final HttpsServer tlsServer;
	private final ServerSocket tunnels;
	private final SSLContext tls;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final File dir;
	private volatile String settingsQuery;
	private final Map<String, Integer> redeemCodes = new ConcurrentHashMap<>();
	private final Set<String> usedCodes = ConcurrentHashMap.newKeySet();
	private final List<String> events = new CopyOnWriteArrayList<>();

	/** Serves the game data files and settings.json of dir. */
	public StandInServer(File dir) throws IOException {
		this.dir = dir;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/as/s", this::settings);
		server.createContext("/as/e", this::events);
		server.createContext("/", this::redeem);
		server.setExecutor(pool);
		server.start();

		tls = tlsContext(new File(dir, "standin.p12"));
		tlsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		tlsServer.setHttpsConfigurator(new HttpsConfigurator(tls));
		tlsServer.createContext("/Cars2/GooglePlay/", this::gameData);
		tlsServer.setExecutor(pool);
		tlsServer.start();
		tunnels = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		pool.execute(this::acceptTunnels);
	}

	/** Points the JVM's HTTP and HTTPS proxies at this server, so that a request for any host reaches it. */
	public void useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(tunnels.getLocalPort()));
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
	}

	/** The raw query of the last settings request. */
	public String settingsQuery() {
		return settingsQuery;
	}

	private static SSLContext tlsContext(File store) throws IOException {
		char[] password = "standin".toCharArray();
		try {
			new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", store.getPath(),
					"-storepass", "standin", "-keyalg", "EC", "-dname", "CN=standin", "-ext", "san=ip:" + GAME_DATA_HOST)
					.inheritIO().start().waitFor();
			KeyStore keys = KeyStore.getInstance(store, password);
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(keys, password);
			TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagers.init(keys);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
			return context;
		} catch (GeneralSecurityException | InterruptedException e) {
			throw new IOException(e);
		}
	}

	private void acceptTunnels() {
		try {
			while (true) {
				Socket client = tunnels.accept();
				pool.execute(() -> tunnel(client));
			}
		} catch (IOException e) {
			// closed
		}
	}

	// answers a CONNECT request, whatever host it names, with a tunnel to the HTTPS server
	private void tunnel(Socket client) {
		try (client; Socket target = new Socket(InetAddress.getLoopbackAddress(), tlsServer.getAddress().getPort())) {
			InputStream in = client.getInputStream();
			for (int c, breaks = 0; breaks < 4 && (c = in.read()) != -1;) { // up to the request's blank line
				breaks = c == '\r' || c == '\n' ? breaks + 1 : 0;
			}
			client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			pool.execute(() -> {
				try {
					in.transferTo(target.getOutputStream());
					target.shutdownOutput();
				} catch (IOException e) {
					// the tunnel is closed
				}
			});
			target.getInputStream().transferTo(client.getOutputStream());
		} catch (IOException e) {
			// the tunnel is closed
		}
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void addRedeemCode(String code, int number) {
		redeemCodes.put(code, number);
	}

	/** The event arrays uploaded so far, as JSON text. */
	public List<String> events() {
		return events;
	}

	private void gameData(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		File file = new File(dir, path.substring(path.lastIndexOf('/') + 1));
		if (!file.isFile()) {
			send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(exchange, 200, Files.readAllBytes(file.toPath()));
	}

	private void settings(HttpExchange exchange) throws IOException {
		settingsQuery = exchange.getRequestURI().getRawQuery();
		String data = new String(Files.readAllBytes(new File(dir, "settings.json").toPath()), StandardCharsets.UTF_8);
		send(exchange, 200, ("{\"status\":\"ok\",\"data\":" + data + "}").getBytes(StandardCharsets.UTF_8));
	}

	private void events(HttpExchange exchange) throws IOException {
		try (InflaterInputStream in = new InflaterInputStream(exchange.getRequestBody())) {
			events.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			send(exchange, 400, "bad data".getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(exchange, 200, "ok".getBytes(StandardCharsets.UTF_8));
	}

	private void redeem(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		Map<String, String> p = new HashMap<>();
		for (String pair : query.substring(query.lastIndexOf('/') + 1).split("&")) {
			int eq = pair.indexOf('=');
			p.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		String code = p.get("code");
		String signed = String.join(",", code, p.get("timestamp"), p.get("canal"), p.get("appid"), p.get("uid"), p.get("status"));
		Integer number = redeemCodes.get(code);
		String answer;
		if (!String.valueOf(sign(signed)).equals(p.get("sign"))) {
			answer = "{\"status\":\"sign error\"}";
		} else if (number == null) {
			answer = "{\"status\":\"invalid code\"}";
		} else if (usedCodes.contains(code)) {
			answer = "{\"status\":\"code used\"}";
		} else {
			if ("used".equals(p.get("status"))) {
				usedCodes.add(code);
			}
			answer = "{\"status\":\"ok\",\"info\":\"" + number + "\",\"sign\":\"" + sign(number + "," + p.get("timestamp")) + "\"}";
		}
		send(exchange, 200, (answer + "\n").getBytes(StandardCharsets.UTF_8));
	}

	// the redeem protocol's checksum, over the text's characters from last to first
	private static long sign(String text) {
		long hash = 0;
		for (int i = text.length() - 1; i >= 0; i--) {
			char c = text.charAt(i);
			hash = (hash << 6 & 0xFFFFFFFL) + c + (c << 14);
			long high = hash & 0xFE00000L;
			if (high != 0) {
				hash ^= high >> 21;
			}
		}
		return hash;
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
