/*
 * Stand-in for the file-hosting servers that the app uploads to, which cannot be had here. It
 * answers the protocol that NetworkManagementService speaks, on the loopback address, and keeps
 * the files in a storage folder:
 *   GET  /api/getserver/?part_size=P&file_size=F  a new session on this server
 *   POST /upload/                                 one part, placed by X-Content-Range
 *   POST /api/history/                            which of the X-HISTORY sessions it no longer holds
 *   POST /api/delete/                             deletes a session's file given its key
 *   GET  /files/SESSION/NAME                      the uploaded file behind a link
 * Run it alone with: java stubs/server/filehost/FileHostServer.java PORT STORAGE_FOLDER
 */
package filehost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileHostServer {
	/** Seconds a session stays open for its parts. */
	private static final int EXPIRE_SECONDS = 3600;
	private static final Pattern RANGE = Pattern.compile("(\\d+)-(\\d+)/(\\d+)");
	private static final Pattern JSON_STRING = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");
	private static final SecureRandom random = new SecureRandom();

	private static class Session {
		long expiresAt;
		File file;
		String key;
		/** offset of each part held -> its length */
		Map<Long, Integer> parts = new HashMap<>();
		long received;
	}

	private final File storage;
	private final Map<String, Session> sessions = new HashMap<>();
	private String base;

	private FileHostServer(File storage) {
		this.storage = storage;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("File host stand-in at http://127.0.0.1:" + server.getAddress().getPort());
	}

	/** Port 0 takes a free one; the server's address tells which. */
	public static HttpServer start(int port, File storage) throws IOException {
		storage.mkdirs();
		FileHostServer host = new FileHostServer(storage);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		host.base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/", host::handle);
		server.start();
		return server;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if (path.equals("/api/getserver/")) {
				newSession(exchange);
			} else if (path.equals("/upload/")) {
				uploadPart(exchange);
			} else if (path.equals("/api/history/")) {
				history(exchange);
			} else if (path.equals("/api/delete/")) {
				delete(exchange);
			} else if (path.startsWith("/files/")) {
				download(exchange, path.substring("/files/".length()));
			} else {
				reply(exchange, 404, "{\"error_code\": 404}");
			}
		} catch (RuntimeException e) {
			reply(exchange, 400, "{\"error_code\": 400}");
		}
	}

	private void newSession(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		for (String pair : exchange.getRequestURI().getQuery().split("&")) {
			String[] nameValue = pair.split("=", 2);
			query.put(nameValue[0], nameValue[1]);
		}
		int partSize = Integer.parseInt(query.get("part_size"));
		String id = randomHex(8);
		Session session = new Session();
		session.expiresAt = System.currentTimeMillis() + EXPIRE_SECONDS * 1000L;
		sessions.put(id, session);
		reply(exchange, 200, "{\"server\": \"" + base + "/upload/\", \"session_id\": \"" + id + "\", \"part_size\": "
				+ partSize + ", \"expire\": " + EXPIRE_SECONDS + "}");
	}

	private void uploadPart(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		Session session = sessions.get(exchange.getRequestHeaders().getFirst("X-Session-ID"));
		if (session == null || session.expiresAt < System.currentTimeMillis()) {
			reply(exchange, 200, "{\"error_code\": 16}");
			return;
		}
		Matcher range = RANGE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("X-Content-Range")));
		if (!range.matches() || Long.parseLong(range.group(2)) - Long.parseLong(range.group(1)) + 1 != body.length) {
			reply(exchange, 200, "{\"error_code\": 1}");
			return;
		}
		long first = Long.parseLong(range.group(1));
		long total = Long.parseLong(range.group(3));
		if (session.parts.containsKey(first)) {
			reply(exchange, 200, "{\"error_code\": 15}");
			return;
		}
		if (session.file == null) {
			// the header holds the name's UTF-8 bytes, which the server reads as ISO-8859-1
			String name = new String(exchange.getRequestHeaders().getFirst("X-FILE-NAME")
					.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
			String sessionId = exchange.getRequestHeaders().getFirst("X-Session-ID");
			session.file = new File(new File(storage, sessionId), new File(name).getName());
			session.file.getParentFile().mkdirs();
		}
		try (RandomAccessFile out = new RandomAccessFile(session.file, "rw")) {
			out.seek(first);
			out.write(body);
		}
		session.parts.put(first, body.length);
		session.received += body.length;
		if (session.received < total) {
			reply(exchange, 200, "{\"response\": {\"status\": \"success\"}}");
			return;
		}
		session.key = randomHex(8);
		String link = base + "/files/" + session.file.getParentFile().getName() + "/"
				+ URLEncoder.encode(session.file.getName(), "UTF-8").replace("+", "%20");
		reply(exchange, 200, "{\"response\": {\"link\": \"" + link + "\", \"key\": \"" + session.key
				+ "\", \"server_url\": \"" + base + "\"}}");
	}

	private void history(HttpExchange exchange) throws IOException {
		StringBuilder gone = new StringBuilder();
		Matcher ids = JSON_STRING.matcher(exchange.getRequestHeaders().getFirst("X-HISTORY"));
		while (ids.find()) {
			Session session = sessions.get(ids.group(1));
			if (session == null || session.key == null) {
				gone.append(gone.length() == 0 ? "" : ", ").append('"').append(ids.group(1)).append('"');
			}
		}
		reply(exchange, 200, "{\"response\": {\"files\": [" + gone + "]}}");
	}

	private void delete(HttpExchange exchange) throws IOException {
		String sessionId = exchange.getRequestHeaders().getFirst("X-FILE-NAME");
		Session session = sessions.get(sessionId);
		if (session == null || session.key == null || !session.key.equals(exchange.getRequestHeaders().getFirst("X-FILE-KEY"))) {
			reply(exchange, 403, "{\"error_code\": 403}");
			return;
		}
		sessions.remove(sessionId);
		session.file.delete();
		session.file.getParentFile().delete();
		reply(exchange, 200, "{\"response\": {\"status\": \"success\"}}");
	}

	private void download(HttpExchange exchange, String sessionAndName) throws IOException {
		Session session = sessions.get(sessionAndName.split("/")[0]);
		if (session == null || session.key == null) {
			reply(exchange, 404, "{\"error_code\": 404}");
			return;
		}
		byte[] data = Files.readAllBytes(session.file.toPath());
		exchange.sendResponseHeaders(200, data.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(data);
		}
	}

	private static void reply(HttpExchange exchange, int status, String json) throws IOException {
		byte[] data = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, data.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(data);
		}
	}

	private static String randomHex(int bytes) {
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < bytes; i++) {
			hex.append(String.format("%02x", random.nextInt(256)));
		}
		return hex.toString();
	}
}
