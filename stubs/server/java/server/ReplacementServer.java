package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

/**
 * The local stand-in for the app's backend. Requests reach it through the JVM proxy settings, so the
 * request line carries the full URL; only its path is used. Answers come from the endpoints in
 * {@link Routes}, else from a file under server-data/files/ at the same path, else 404.
 */
public class ReplacementServer {
	private final Routes routes = new Routes();
	private State state;
	private MallApi mall;
	private WodeApi wode;
	private HttpServer httpServer;

	public void start() throws IOException {
		state = new State();
		new AccountApi(state).register(routes);
		ShopState shop = new ShopState(state);
		new ProfileApi(state, shop).register(routes);
		new ShopApi(shop).register(routes);
		new CommunityApi(state, shop, routes).register();
		BoardApi board = new BoardApi(state, routes);
		board.register();
		StartApi giftShops = new StartApi(state);
		giftShops.register(routes);
		mall = new MallApi(state, giftShops);
		mall.register(routes);
		HomeApi home = new HomeApi(state, mall);
		home.register(routes);
		ContributeApi contribute = new ContributeApi(state, routes);
		contribute.register();
		wode = new WodeApi(state, routes, mall, home, board, contribute);
		wode.register();
		httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		httpServer.createContext("/", this::serve);
		httpServer.start();
	}

	public int port() {
		return httpServer.getAddress().getPort();
	}

	public void stop() {
		httpServer.stop(0);
	}

	public State state() {
		return state;
	}

	/** Family B's mall and library state. */
	public MallApi mall() {
		return mall;
	}

	/** Family B's "my account" state. */
	public WodeApi wode() {
		return wode;
	}

	/** The last SMS code sent to this phone, or null. */
	public String smsCode(String phone) {
		return state.smsCode(phone);
	}

	private void serve(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			Request request = read(exchange);
			Endpoint endpoint = routes.find(request.path);
			if (endpoint != null) {
				reply = endpoint.handle(request);
			} else {
				reply = file(request.path);
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply = new Reply(500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
		exchange.getResponseHeaders().set("Content-Type", reply.contentType);
		exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply.body);
		out.close();
	}

	/** A file from server-data/files/, by request path. */
	private Reply file(String path) throws Exception {
		if (path.contains("..")) {
			return Reply.notFound();
		}
		URL url = getClass().getClassLoader().getResource("server-data/files" + path);
		if (url == null || path.endsWith("/")
				|| ("file".equals(url.getProtocol()) && new File(url.toURI()).isDirectory())) {
			return Reply.notFound();
		}
		String type = URLConnection.guessContentTypeFromName(path);
		InputStream in = url.openStream();
		try {
			return Reply.file(type == null ? "application/octet-stream" : type, State.readAll(in));
		} finally {
			in.close();
		}
	}

	private static Request read(HttpExchange exchange) throws IOException {
		Request request = new Request(exchange.getRequestURI().getPath());
		parseForm(exchange.getRequestURI().getRawQuery(), request.params);
		InputStream in = exchange.getRequestBody();
		byte[] body = State.readAll(in);
		in.close();
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		if (contentType == null || body.length == 0) {
			return request;
		}
		String lower = contentType.toLowerCase();
		if (lower.startsWith("application/x-www-form-urlencoded")) {
			parseForm(new String(body, StandardCharsets.UTF_8), request.params);
		} else if (lower.startsWith("multipart/form-data")) {
			parseMultipart(body, boundary(contentType), request);
		}
		return request;
	}

	private static void parseForm(String text, Map<String, String> params) throws IOException {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.merge(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"), (a, b) -> a + "," + b);
		}
	}

	private static String boundary(String contentType) {
		for (String part : contentType.split(";")) {
			part = part.trim();
			if (part.toLowerCase().startsWith("boundary=")) {
				String value = part.substring("boundary=".length());
				if (value.startsWith("\"") && value.endsWith("\"") && value.length() > 1) {
					value = value.substring(1, value.length() - 1);
				}
				return value;
			}
		}
		throw new IllegalArgumentException("multipart without boundary");
	}

	/** Text parts become params; parts with a filename become uploads. */
	private static void parseMultipart(byte[] body, String boundary, Request request) {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int partStart = start + delimiter.length;
			if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
				break;
			}
			partStart += 2; // CRLF after the delimiter
			int next = indexOf(body, delimiter, partStart);
			if (next < 0) {
				break;
			}
			int partEnd = next - 2; // CRLF before the next delimiter
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
			if (headersEnd >= 0 && headersEnd < partEnd) {
				String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
				byte[] data = Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, partEnd));
				addPart(headers, data, request);
			}
			start = next;
		}
	}

	private static void addPart(String headers, byte[] data, Request request) {
		String name = null;
		String fileName = null;
		String type = "application/octet-stream";
		for (String line : headers.split("\r\n")) {
			String lower = line.toLowerCase();
			if (lower.startsWith("content-disposition:")) {
				name = headerValue(line, "name");
				fileName = headerValue(line, "filename");
			} else if (lower.startsWith("content-type:")) {
				type = line.substring("content-type:".length()).trim();
			}
		}
		if (name == null) {
			return;
		}
		if (fileName == null) {
			request.params.put(name, new String(data, StandardCharsets.UTF_8));
		} else {
			request.files.put(name, new Request.Upload(type, data));
		}
	}

	/** The value of key="..." in a Content-Disposition line. */
	private static String headerValue(String line, String key) {
		for (String part : line.split(";")) {
			part = part.trim();
			if (part.startsWith(key + "=")) {
				String value = part.substring(key.length() + 1);
				if (value.startsWith("\"") && value.endsWith("\"") && value.length() > 1) {
					value = value.substring(1, value.length() - 1);
				}
				return value;
			}
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
