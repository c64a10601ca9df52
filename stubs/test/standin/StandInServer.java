// Stand-in for the servers the app calls, which can't be had here: the game data server, the redeem
// server and the analytics server, as one small HTTP server on loopback. The app reaches it through the
// JVM's http.proxyHost/http.proxyPort settings (useAsProxy), so no run calls the hosts the code names.
//   GET /Cars2/GooglePlay/<file>  the file of that name in the folder given, else 404
//   GET /as/s                     {"status":"ok","data":<settings.json of the folder given>}, its query kept
//   POST /as/e                    a deflated JSON array of events, kept in events()
//   GET /?exchangecode/codeVerifi/code=..&timestamp=..&canal=..&appid=..&uid=..&status=..&sign=..
//                                 checks a redeem code added with addRedeemCode
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.InflaterInputStream;

public final class StandInServer {
	private final HttpServer server;
	private final File dir;
	private volatile String settingsQuery;
	private final Map<String, Integer> redeemCodes = new ConcurrentHashMap<>();
	private final Set<String> usedCodes = ConcurrentHashMap.newKeySet();
	private final List<String> events = new CopyOnWriteArrayList<>();

	/** Serves the game data files and settings.json of dir. */
	public StandInServer(File dir) throws IOException {
		this.dir = dir;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/Cars2/GooglePlay/", this::gameData);
		server.createContext("/as/s", this::settings);
		server.createContext("/as/e", this::events);
		server.createContext("/", this::redeem);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	/** Points the JVM's HTTP proxy at this server, so that a request for any host reaches it. */
	public void useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	/** The raw query of the last settings request. */
	public String settingsQuery() {
		return settingsQuery;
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
