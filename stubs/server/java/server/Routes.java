package server;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

/**
 * Path → endpoint. Paths are kept in their /mlwh-app/ form; /app/X is the same route as /mlwh-app/X.
 */
public class Routes {
	private final Map<String, Endpoint> endpoints = new ConcurrentHashMap<String, Endpoint>();

	public void add(String path, Endpoint endpoint) {
		endpoints.put(normalize(path), endpoint);
	}

	public Endpoint find(String path) {
		return endpoints.get(normalize(path));
	}

	static String normalize(String path) {
		if (path.startsWith("/app/")) {
			return "/mlwh-app/" + path.substring("/app/".length());
		}
		return path;
	}
}
