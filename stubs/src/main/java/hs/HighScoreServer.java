/*
 * Stand-in for the game's high-score server: a small HTTP server on this machine that answers the
 * two pages the game's NickClient asks for. /hs/user.asp registers a nickname for a phone (its
 * IMEI), /hs/hs.asp takes a phone's best score and answers with the table. Nicknames and scores
 * are kept in memory only. Start it with `java -cp stubs-1.0.jar hs.HighScoreServer [port]`.
 */
package hs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HighScoreServer {
	// The game's app id, and the key its scores are xored with before they are sent.
	static final String APP_ID = "05969D8D";
	static final int KEY = 0x9978D553;
	// A nickname is at most 12 characters: the table has room for 48 hex digits of UTF-16.
	static final int NICK_LENGTH = 12;
	static final int TABLE_SIZE = 4;

	private final HttpServer http;
	// nickname -> IMEI of the phone that registered it
	private final Map<String, String> owners = new HashMap<String, String>();
	// nickname -> best score, in the order the nicknames first scored
	private final Map<String, Integer> scores = new LinkedHashMap<String, Integer>();

	public static void main(String[] args) throws IOException {
		HighScoreServer server = new HighScoreServer(args.length > 0 ? Integer.parseInt(args[0]) : 8480);
		System.out.println("high-score server on 127.0.0.1:" + server.getPort());
	}

	// Port 0 takes a free port.
	public HighScoreServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/hs/user.asp", exchange -> serve(exchange, true));
		http.createContext("/hs/hs.asp", exchange -> serve(exchange, false));
		http.start();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	private void serve(HttpExchange exchange, boolean user) throws IOException {
		int code = 200;
		String answer;
		try {
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			if (!APP_ID.equals(query.get("appid"))) {
				throw new IllegalArgumentException("unknown appid");
			}
			String imei = value(query, "imei");
			String nick = fromHex(value(query, "nick"));
			if (nick.length() == 0 || nick.length() > NICK_LENGTH) {
				throw new IllegalArgumentException("nick must have 1 to " + NICK_LENGTH + " characters");
			}
			answer = user ? register(imei, nick) : submit(imei, nick, value(query, "hs"));
		} catch (IllegalArgumentException e) {
			code = 400;
			answer = e.getMessage();
		} catch (SecurityException e) {
			code = 403;
			answer = e.getMessage();
		}
		byte[] body = answer.getBytes("ISO-8859-1");
		exchange.getResponseHeaders().set("Content-Type", "text/plain");
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	// A nickname free or already this phone's is registered for it; one another phone holds is
	// answered with a free one made from it and a number.
	synchronized String register(String imei, String nick) {
		if (isFree(nick, imei)) {
			owners.put(nick, imei);
			return "registration successful";
		}
		for (int n = 1; ; n++) {
			String number = String.valueOf(n);
			String alternative = nick.substring(0, Math.min(nick.length(), NICK_LENGTH - number.length())) + number;
			if (isFree(alternative, imei)) {
				return "alternative nick:" + toHex(alternative, alternative.length());
			}
		}
	}

	private boolean isFree(String nick, String imei) {
		String owner = owners.get(nick);
		return owner == null || owner.equals(imei);
	}

	// The score comes as 8 hex digits xored with the key. The answer, all hex: the number of
	// entries (2 digits), the phone's best score (8), then per entry, best first, the nickname as
	// UTF-16 padded with spaces to 12 characters (48) and its score (8).
	synchronized String submit(String imei, String nick, String hs) {
		if (!imei.equals(owners.get(nick))) {
			throw new SecurityException("nick not registered for this phone");
		}
		if (hs.length() != 8) {
			throw new IllegalArgumentException("hs must have 8 hex digits");
		}
		int score = (int) Long.parseLong(hs, 16) ^ KEY;
		Integer best = scores.get(nick);
		if (best == null || best.intValue() < score) {
			scores.put(nick, Integer.valueOf(score));
		}
		List<Map.Entry<String, Integer>> table = new ArrayList<Map.Entry<String, Integer>>(scores.entrySet());
		Collections.sort(table, (a, b) -> b.getValue().compareTo(a.getValue()));
		table = table.subList(0, Math.min(TABLE_SIZE, table.size()));
		StringBuilder answer = new StringBuilder(hex(table.size(), 2)).append(hex(scores.get(nick).intValue(), 8));
		for (Map.Entry<String, Integer> entry : table) {
			answer.append(toHex(entry.getKey(), NICK_LENGTH)).append(hex(entry.getValue().intValue(), 8));
		}
		return answer.toString();
	}

	private static Map<String, String> query(String query) {
		Map<String, String> values = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					values.put(pair.substring(0, equals), pair.substring(equals + 1));
				}
			}
		}
		return values;
	}

	private static String value(Map<String, String> query, String name) {
		String value = query.get(name);
		if (value == null) {
			throw new IllegalArgumentException("no " + name);
		}
		return value;
	}

	// UTF-16, four hex digits a character
	private static String fromHex(String hex) {
		if (hex.length() % 4 != 0) {
			throw new IllegalArgumentException("bad hex " + hex);
		}
		StringBuilder text = new StringBuilder();
		try {
			for (int i = 0; i < hex.length(); i += 4) {
				text.append((char) Integer.parseInt(hex.substring(i, i + 4), 16));
			}
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("bad hex " + hex);
		}
		return text.toString();
	}

	private static String toHex(String text, int length) {
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < length; i++) {
			hex.append(hex(i < text.length() ? text.charAt(i) : ' ', 4));
		}
		return hex.toString();
	}

	private static String hex(int value, int digits) {
		String hex = Long.toHexString(value & 0xFFFFFFFFL);
		while (hex.length() < digits) {
			hex = "0" + hex;
		}
		return hex.substring(hex.length() - digits);
	}
}
