/*
 * Stand-in for the servers that this project talks to and that can't be had here: the game's
 * push server (push_regdev.php, unregister.php), its banner (ads) server (the files of a folder)
 * and Google's OAuth2 userinfo endpoint. One HTTP server on 127.0.0.1, on a free port.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HttpStandIn {
	/** Access tokens that Google's sign-in (the GoogleAuthUtil stand-in) issued, each to its account's e-mail. */
	public static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

	/** The push server's registrations: regId to the form fields it was sent with. */
	public final Map<String, Map<String, String>> registrations = new ConcurrentHashMap<>();

	private final HttpServer server;

	public HttpStandIn(Path folder) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1));
			if (Files.isRegularFile(file)) {
				answer(exchange, 200, Files.readAllBytes(file));
			} else {
				answer(exchange, 404, new byte[0]);
			}
		});
		server.createContext("/push_regdev.php", exchange -> {
			Map<String, String> form = form(exchange);
			registrations.put(form.get("regId"), form);
			answer(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/unregister.php", exchange -> {
			registrations.remove(form(exchange).get("regId"));
			answer(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/oauth2/v1/userinfo", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			String email = TOKENS.get(form(query == null ? "" : query).getOrDefault("access_token", ""));
			if (email == null) {
				answer(exchange, 401, "{\"error\":\"invalid_token\"}".getBytes(StandardCharsets.UTF_8));
			} else {
				String json = "{\"id\":\"" + (email.hashCode() & 0x7fffffff) + "\",\"given_name\":\""
						+ email.substring(0, email.indexOf('@')) + "\"}";
				answer(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
	}

	/** The address of a path on this server, such as "/push_regdev.php". */
	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void stop() {
		server.stop(0);
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		return form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
	}

	private static Map<String, String> form(String encoded) {
		Map<String, String> fields = new HashMap<>();
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
