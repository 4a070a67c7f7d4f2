package server;

import org.junit.rules.ExternalResource;

/**
 * Starts a fresh replacement server (fresh state) for a test class and routes the JVM's HTTP
 * traffic to it: {@code @ClassRule public static ServerRule server = new ServerRule();}
 */
public class ServerRule extends ExternalResource {
	private ReplacementServer server;

	@Override
	protected void before() throws Throwable {
		server = new ReplacementServer();
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		System.setProperty("http.nonProxyHosts", "");
	}

	@Override
	protected void after() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.clearProperty("http.nonProxyHosts");
		server.stop();
	}

	public ReplacementServer server() {
		return server;
	}
}
