/*
 * Stand-in for the push service's server (token registration and launch analytics), which can't be
 * had here: a small HTTP server on this machine, written from the library's requests. It keeps the
 * tokens it is sent (mode 1 adds or replaces, mode 2 removes), records launches, answers JSON with a
 * status computed from the request (0 done, 1 config_key or device_token missing, 2 unknown mode)
 * and prints each request it handles with what it now holds.
 * Run: java stubs/server/corepush/CorePushServer.java 8080
 */
package corepush;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CorePushServer {

	// device_token -> the fields of its last mode 1 registration
	public final Map<String, Map<String, String>> tokens = new ConcurrentHashMap<>();
	public final List<Map<String, String>> launches = new CopyOnWriteArrayList<>();
	private final HttpServer server;

	public CorePushServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/android_token_regist.php", exchange -> {
			Map<String, String> form = form(exchange);
			answer(exchange, form, regist(form));
			System.out.println("  tokens: " + tokens);
		});
		server.createContext("/push_analytics.php", exchange -> {
			Map<String, String> form = form(exchange);
			answer(exchange, form, launch(form));
			System.out.println("  launches: " + launches);
		});
		server.start();
	}

	public String url() {
		return "http://localhost:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private int regist(Map<String, String> form) {
		if (!form.containsKey("config_key") || !form.containsKey("device_token")) {
			return 1;
		}
		if ("1".equals(form.get("mode"))) {
			tokens.put(form.get("device_token"), form);
		} else if ("2".equals(form.get("mode"))) {
			tokens.remove(form.get("device_token"));
		} else {
			return 2;
		}
		return 0;
	}

	private int launch(Map<String, String> form) {
		if (!form.containsKey("config_key") || !form.containsKey("device_token")) {
			return 1;
		}
		launches.add(form);
		return 0;
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> form = new TreeMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			if (!pair.isEmpty()) {
				String[] nameValue = pair.split("=", 2);
				form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
						nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
			}
		}
		return form;
	}

	private static void answer(HttpExchange exchange, Map<String, String> form, int status) throws IOException {
		System.out.println(exchange.getRequestURI().getPath() + " " + form + " -> status " + status);
		byte[] body = ("{\"status\":" + status + "}").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		CorePushServer server = new CorePushServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("CorePushServer listening on " + server.url());
	}
}
