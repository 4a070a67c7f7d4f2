package server;

import java.util.HashMap;
import java.util.Map;

/**
 * One request to the replacement server: its path as sent (host left out), the parameters from the query string and the form or multipart body, and any uploaded files.
 */
public class Request {
	public final String path;
	public final Map<String, String> params = new HashMap<String, String>();
	public final Map<String, Upload> files = new HashMap<String, Upload>();

	public Request(String path) {
		this.path = path;
	}

	/** The parameter's value, or "" when it was not sent. */
	public String param(String name) {
		String value = params.get(name);
		return value == null ? "" : value;
	}

	/** A file part of a multipart body, kept in memory. */
	public static class Upload {
		public final String contentType;
		public final byte[] data;

		public Upload(String contentType, byte[] data) {
			this.contentType = contentType;
			this.data = data;
		}
	}
}
