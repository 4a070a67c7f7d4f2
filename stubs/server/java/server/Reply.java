package server;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What an endpoint answers: a status, a content type and the body bytes.
 */
public class Reply {
	public final int status;
	public final String contentType;
	public final byte[] body;

	public Reply(int status, String contentType, byte[] body) {
		this.status = status;
		this.contentType = contentType;
		this.body = body;
	}

	/** Any object as JSON (for replies that do not use the resultCode envelope). */
	public static Reply json(Object value) {
		return new Reply(200, "application/json; charset=UTF-8", JSON.toJSONString(value).getBytes(StandardCharsets.UTF_8));
	}

	/** {"resultCode":1, "resultMsg":"成功", "data": data} */
	public static Reply ok(Object data) {
		return envelope(1, "成功", data);
	}

	/** Success with no data: data is "". */
	public static Reply ok() {
		return ok("");
	}

	/** {"resultCode":0, "resultMsg": message, "data": ""} */
	public static Reply fail(String message) {
		return envelope(0, message, "");
	}

	private static Reply envelope(int code, String message, Object data) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("resultCode", code);
		map.put("resultMsg", message);
		map.put("data", data);
		return json(map);
	}

	public static Reply file(String contentType, byte[] data) {
		return new Reply(200, contentType, data);
	}

	public static Reply notFound() {
		return new Reply(404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
	}
}
