// Replaces afinal's com.wangli.FinalHttp: JSON requests over HttpURLConnection on a background thread,
// answers delivered to a Handler (what=0 with a HashMap/ArrayList tree, what=1 on any failure).
package com.wangli;

import android.os.Handler;
import android.util.Log;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class FinalHttp {

	private static final String TAG = "FinalHttp";
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	/**
	 * The threads are daemons, so a request still pending never keeps the process alive. The
	 * cached pool starts a new thread whenever every existing thread is busy.
	 */
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
		private int count;

		@Override
		public synchronized Thread newThread(Runnable r) {
			Thread t = new Thread(r, "FinalHttp-" + (++count));
			t.setDaemon(true);
			return t;
		}
	});

	private static FinalHttp instance;

	/** Raw bodies of successful getCacheMap answers, per URL; parsed again for every hit. */
	private final HashMap<String, String> cache = new HashMap<String, String>();
	/** Raised by clearCache, so an answer fetched before the clear is not kept after it. */
	private int cacheGeneration;

	public static synchronized FinalHttp getInstance() {
		if (instance == null) {
			instance = new FinalHttp();
		}
		return instance;
	}

	public void getMap(final String url, final Handler handler) {
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				try {
					send(handler, 0, parseObject(request(url, "GET", null, null, CONNECT_TIMEOUT, READ_TIMEOUT)));
				} catch (Throwable e) {
					fail(handler, url, e);
				}
			}
		});
	}

	public void postMap(final String url, final HashMap<String, String> params, final Handler handler) {
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				try {
					StringBuilder body = new StringBuilder();
					if (params != null) {
						for (Map.Entry<String, String> e : params.entrySet()) {
							if (body.length() > 0) {
								body.append('&');
							}
							body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=');
							if (e.getValue() != null) {
								body.append(URLEncoder.encode(e.getValue(), "UTF-8"));
							}
						}
					}
					send(handler, 0, parseObject(request(url, "POST", "application/x-www-form-urlencoded; charset=UTF-8",
							body.toString().getBytes("UTF-8"), CONNECT_TIMEOUT, READ_TIMEOUT)));
				} catch (Throwable e) {
					fail(handler, url, e);
				}
			}
		});
	}

	/** multipart/form-data POST: one part per text field, one per non-null file; timeoutMs for connect and read. */
	public void uploadMap(final String url, final HashMap<String, String> fields, final HashMap<String, File> files,
			final Handler handler, final int timeoutMs) {
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				try {
					String boundary = "----FinalHttp" + Long.toHexString(System.nanoTime());
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					if (fields != null) {
						for (Map.Entry<String, String> e : fields.entrySet()) {
							write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
									+ "\"\r\n\r\n" + (e.getValue() == null ? "" : e.getValue()) + "\r\n");
						}
					}
					if (files != null) {
						for (Map.Entry<String, File> e : files.entrySet()) {
							File file = e.getValue();
							if (file == null) {
								continue;
							}
							String type = URLConnection.guessContentTypeFromName(file.getName());
							write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
									+ "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: "
									+ (type == null ? "application/octet-stream" : type) + "\r\n\r\n");
							InputStream in = new FileInputStream(file);
							try {
								copy(in, body);
							} finally {
								in.close();
							}
							write(body, "\r\n");
						}
					}
					write(body, "--" + boundary + "--\r\n");
					send(handler, 0, parseObject(request(url, "POST", "multipart/form-data; boundary=" + boundary,
							body.toByteArray(), timeoutMs, timeoutMs)));
				} catch (Throwable e) {
					fail(handler, url, e);
				}
			}
		});
	}

	/** As getMap, but a successful answer is kept per URL and served from there when a later fetch fails, until clearCache. */
	public void getCacheMap(final String url, final Handler handler) {
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				try {
					String body;
					int generation;
					// The generation read here is checked again before the put. If it was 3 and
					// clearCache raises it to 4 during the fetch, the put is skipped and the
					// cleared cache stays empty.
					synchronized (cache) {
						body = cache.get(url);
						generation = cacheGeneration;
					}
					HashMap<String, Object> answer;
					try {
						String fetched = request(url, "GET", null, null, CONNECT_TIMEOUT, READ_TIMEOUT);
						answer = parseObject(fetched);
						synchronized (cache) {
							if (generation == cacheGeneration) {
								cache.put(url, fetched);
							}
						}
					} catch (Exception e) {
						// If nothing is cached, the original failure goes on to fail() and the
						// handler gets what=1. A fresh body that is not a JSON object also falls
						// back to the cached body here.
						if (body == null) {
							throw e;
						}
						answer = parseObject(body);
					}
					send(handler, 0, answer);
				} catch (Throwable e) {
					fail(handler, url, e);
				}
			}
		});
	}

	public void clearCache() {
		synchronized (cache) {
			cache.clear();
			cacheGeneration++;
		}
	}

	/** GET; the raw body as a String. */
	public void getString(final String url, final Handler handler) {
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				try {
					send(handler, 0, request(url, "GET", null, null, CONNECT_TIMEOUT, READ_TIMEOUT));
				} catch (Throwable e) {
					fail(handler, url, e);
				}
			}
		});
	}

	private static String request(String url, String method, String contentType, byte[] body, int connectTimeout,
			int readTimeout) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(encodeUrl(url)).openConnection();
		try {
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			conn.setRequestMethod(method);
			conn.setUseCaches(false);
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", contentType);
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				try {
					out.write(body);
				} finally {
					out.close();
				}
			}
			int status = conn.getResponseCode();
			// Any status of 400 or more is sent as a failure (what=1), whatever body comes with
			// it.
			if (status >= 400) {
				throw new IOException("HTTP " + status);
			}
			InputStream in = conn.getInputStream();
			try {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				copy(in, buf);
				return new String(buf.toByteArray(), "UTF-8");
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Percent-encodes (UTF-8) each character that may not stand in a URI: controls, space, non-ASCII and
	 * " < > \ ^ ` { | } and '#' (user text such as emoji codes "#001#"; a request sends no fragment). '%' and the
	 * other reserved characters stay, so already-encoded parts are kept.
	 */
	private static String encodeUrl(String url) throws IOException {
		StringBuilder sb = new StringBuilder(url.length());
		for (int i = 0; i < url.length();) {
			int cp = url.codePointAt(i);
			int n = Character.charCount(cp);
			// For example, "a b#1" becomes "a%20b%231", and "é" becomes "%C3%A9", one escape for
			// each of its two UTF-8 bytes.
			if (cp <= 0x20 || cp >= 0x7f || "\"#<>\\^`{|}".indexOf(cp) >= 0) {
				for (byte b : url.substring(i, i + n).getBytes("UTF-8")) {
					sb.append('%').append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xf, 16)))
							.append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
				}
			} else {
				sb.appendCodePoint(cp);
			}
			i += n;
		}
		return sb.toString();
	}

	/** The body must be a JSON object; objects become HashMap, arrays ArrayList, numbers Integer/Long/BigDecimal. */
	@SuppressWarnings("unchecked")
	private static HashMap<String, Object> parseObject(String body) throws IOException {
		String text = body.startsWith("\uFEFF") ? body.substring(1) : body;
		Object value = convert(JSON.parse(text));
		if (!(value instanceof HashMap)) {
			throw new IOException("answer is not a JSON object");
		}
		return (HashMap<String, Object>) value;
	}

	@SuppressWarnings("unchecked")
	private static Object convert(Object value) {
		if (value instanceof Map) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			for (Map.Entry<Object, Object> e : ((Map<Object, Object>) value).entrySet()) {
				map.put(String.valueOf(e.getKey()), convert(e.getValue()));
			}
			return map;
		}
		if (value instanceof List) {
			ArrayList<Object> list = new ArrayList<Object>();
			for (Object o : (List<Object>) value) {
				list.add(convert(o));
			}
			return list;
		}
		return value;
	}

	private static void send(Handler handler, int what, Object obj) {
		handler.sendMessage(handler.obtainMessage(what, obj));
	}

	private static void fail(Handler handler, String url, Throwable e) {
		Log.w(TAG, url + ": " + e);
		send(handler, 1, String.valueOf(e));
	}

	private static void write(OutputStream out, String text) throws IOException {
		out.write(text.getBytes("UTF-8"));
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
	}
}
