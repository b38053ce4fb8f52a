// Stand-in for the app's backend server (it cannot be had here): a small HTTP server on 127.0.0.1 that
// keeps what it is sent in memory and answers JSON {"code", "data"}. It reads inspections sent with
// X-Encrypted back with the app's rule (AES-GCM, key from the SHA-256 of the Authorization value, IV first).
// Start: mvn -q compile exec:java -Dexec.mainClass=backend.BackendServer -Dexec.args=PORT
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class BackendServer {
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();
	private final Map<String, Object> stored = new ConcurrentHashMap<>();
	private final List<JSONObject> viewRecords = new CopyOnWriteArrayList<>();
	private final List<JSONObject> inspections = new CopyOnWriteArrayList<>();

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", new BackendServer()::handle);
		server.start();
		System.out.println("backend: http://127.0.0.1:" + args[0]);
	}

	/** The app's encryption read back: Base64 of IV (12 bytes) and AES-GCM ciphertext. */
	public static String decrypt(String authorization, String text) throws Exception {
		byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(authorization.getBytes(StandardCharsets.UTF_8)), 16);
		byte[] sealed = Base64.getDecoder().decode(text);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, sealed, 0, 12));
		return new String(cipher.doFinal(sealed, 12, sealed.length - 12), StandardCharsets.UTF_8);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		boolean post = "POST".equals(exchange.getRequestMethod());
		byte[] body = exchange.getRequestBody().readAllBytes();
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " (" + body.length + " bytes)");
		int code = 200;
		Object data;
		try {
			if (post && path.equals("/file-server/uploadFileMarkImage")) {
				String id = UUID.randomUUID().toString();
				files.put(id, multipartFile(exchange.getRequestHeaders().getFirst("Content-Type"), body));
				data = new JSONObject().fluentPut("id", id).fluentPut("url", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/" + id);
			} else if (!post && path.startsWith("/files/") && files.containsKey(path.substring(7))) {
				send(exchange, 200, "image/jpeg", files.get(path.substring(7)));
				return;
			} else if (post && path.equals("/smartDevice/cap/viewRecord/add")) {
				data = JSON.parseObject(new String(body, StandardCharsets.UTF_8));
				viewRecords.add((JSONObject) data);
			} else if (post && path.equals("/orm-pla/inspections")) {
				String authorization = exchange.getRequestHeaders().getFirst("Authorization");
				String text = new String(body, StandardCharsets.UTF_8);
				data = JSON.parseObject(exchange.getRequestHeaders().containsKey("X-Encrypted") ? decrypt(authorization, text) : text).fluentPut("id", UUID.randomUUID().toString());
				inspections.add((JSONObject) data);
			} else if (!post && path.equals("/orm-pla/extra/inspections/_query")) {
				int page = Integer.parseInt(query.getOrDefault("page", "1")), size = Integer.parseInt(query.getOrDefault("size", "20"));
				List<JSONObject> found = inspections.stream()
						.filter(i -> java.util.Objects.equals(i.getString("coverGroupId"), query.get("groupId"))
								&& i.getString("date").compareTo(query.getOrDefault("inspectDateAfter", "")) >= 0
								&& i.getString("date").compareTo(query.getOrDefault("inspectDateBefore", "9999")) <= 0)
						.collect(Collectors.toList());
				data = new JSONObject().fluentPut("total", found.size())
						.fluentPut("records", found.stream().skip((long) (page - 1) * size).limit(size).collect(Collectors.toList()));
			} else if (post) {
				data = JSON.parse(new String(body, StandardCharsets.UTF_8));
				stored.put(path, data);
			} else {
				data = stored.get(path);
				code = data == null ? 404 : 200;
			}
		} catch (Exception e) {
			code = 400;
			data = e.toString();
		}
		send(exchange, code, "application/json;charset=utf-8",
				new JSONObject().fluentPut("code", code).fluentPut("data", data).toJSONString().getBytes(StandardCharsets.UTF_8));
	}

	private static byte[] multipartFile(String contentType, byte[] body) {
		String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
		for (String part : new String(body, StandardCharsets.ISO_8859_1).split("--" + boundary)) {
			if (part.contains("name=\"file\"")) {
				return part.substring(part.indexOf("\r\n\r\n") + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
			}
		}
		throw new IllegalArgumentException("no file part");
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> query = new HashMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		return query;
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
