/*
 * A stand-in for the game's online server at games.example/android/, which this program does not
 * include. It answers the three requests the app sends, for real, on this machine only:
 *   score.php?nm=&sc=&m=   keeps the score with its time and answers the tables for mode m
 *   increment.php?nm=      counts the games played per name
 *   bmessage.php           the message file it is given, in MessageChecker's format, or nothing
 * The app reaches it through the JVM's proxy setting: http.proxyHost=127.0.0.1 and
 * http.proxyPort=port(); the URLs in the app stay as they are.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class GameServer {
	private static final long MINUTE = 60_000L;
	private static final int TABLE_LENGTH = 12;

	private final HttpServer server;
	private final Path messageFile;
	private final List<Score> scores = new ArrayList<>();
	private final Map<String, Integer> plays = new HashMap<>();

	private static final class Score {
		final String name;
		final int score, mode;
		final long time;

		Score(String name, int score, int mode, long time) {
			this.name = name;
			this.score = score;
			this.mode = mode;
			this.time = time;
		}
	}

	/** messageFile may be null or missing: bmessage.php then answers nothing. */
	public GameServer(Path messageFile) throws IOException {
		this.messageFile = messageFile;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/android/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** Points this JVM's http requests, games.example's among them, at this server. */
	public void useAsProxy() {
		System.setProperty("http.proxyHost", server.getAddress().getAddress().getHostAddress());
		System.setProperty("http.proxyPort", Integer.toString(port()));
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized int playCount(String name) {
		return plays.getOrDefault(name, 0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		final Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		final String path = exchange.getRequestURI().getPath();
		String reply = "";
		if (path.endsWith("/score.php")) {
			reply = submit(query.getOrDefault("nm", ""), Integer.parseInt(query.getOrDefault("sc", "0")),
					Integer.parseInt(query.getOrDefault("m", "0")));
		} else if (path.endsWith("/increment.php")) {
			synchronized (this) {
				plays.merge(query.getOrDefault("nm", ""), 1, Integer::sum);
			}
		} else if (path.endsWith("/bmessage.php")) {
			if (messageFile != null && Files.exists(messageFile)) {
				reply = Files.readString(messageFile);
			}
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		final byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private synchronized String submit(String name, int score, int mode) {
		final long now = System.currentTimeMillis();
		scores.add(new Score(name, score, mode, now));
		final long midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
		final StringBuilder sb = new StringBuilder("start\n");
		sb.append(mode == 0 ? "Bomber " : "A-10 ").append('\n');
		appendTable(sb, mode, now - 15 * MINUTE);
		appendTable(sb, mode, midnight);
		appendTable(sb, mode, now - 7 * 24 * 60 * MINUTE);
		return sb.toString();
	}

	/** The mode's scores since the given time, best first. */
	private void appendTable(StringBuilder sb, int mode, long since) {
		final List<Score> table = new ArrayList<>();
		for (Score s : scores) {
			if (s.mode == mode && s.time >= since) {
				table.add(s);
			}
		}
		table.sort(Comparator.comparingInt((Score s) -> s.score).reversed());
		final int count = Math.min(table.size(), TABLE_LENGTH);
		sb.append(count).append('\n');
		for (int i = 0; i < count; i++) {
			sb.append(table.get(i).name).append('\n').append(table.get(i).score).append('\n');
		}
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		final Map<String, String> query = new HashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				final int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return query;
	}
}
