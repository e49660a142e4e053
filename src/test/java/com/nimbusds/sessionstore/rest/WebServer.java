package com.nimbusds.sessionstore.rest;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javax.servlet.ServletContext;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Jetty 10 serving the real src/main/webapp (its web.xml) on a free localhost port, for the tests.
 */
final class WebServer implements AutoCloseable {


	/** The sample API token of the single tenant and of tenant t1. */
	static final String TOKEN = "OhkhIg6n7ZxQSBpuHAZJ4bpjcEKKyqwV";

	/** The API token of tenant t2 in the two-tenant sample. */
	static final String T2_TOKEN = "wAZhfvqs2fpmyA9QQ_jVgwDZiJ3MGiw1";

	/**
	 * The path is relative, so the tests must run from the project root.
	 */
	final WebAppContext webApp = new WebAppContext("src/main/webapp", "/");

	/**
	 * Port 0 lets the system pick a free port; call() reads the chosen port back.
	 */
	private final Server server = new Server(new InetSocketAddress("127.0.0.1", 0));

	private final HttpClient client = HttpClient.newHttpClient();


	/**
	 * Starts the web application with the specified system properties
	 * (name, value pairs) set during the start only.
	 */
	WebServer(final String... sysProps) throws Exception {
		// Parent-first class loading lets the web app share the test's classes, so tests can cast
		// context attributes such as the store.
		webApp.setParentLoaderPriority(true);
		server.setHandler(webApp);
		// sysProps must have an even length; an odd one throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < sysProps.length; i += 2) {
			System.setProperty(sysProps[i], sysProps[i + 1]);
		}
		try {
			server.start();
		} finally {
			// System properties are JVM-wide, so they are cleared even when the start fails,
			// keeping later servers from seeing them.
			for (int i = 0; i < sysProps.length; i += 2) {
				System.clearProperty(sysProps[i]);
			}
		}
	}


	ServletContext servletContext() {
		return webApp.getServletContext();
	}


	/**
	 * Makes a request.
	 *
	 * @param token   The bearer token, {@code null} for none.
	 * @param body    The JSON body, {@code null} for none.
	 * @param headers More headers, name, value pairs.
	 */
	HttpResponse<String> call(final String token, final String method, final String pathAndQuery, final String body, final String... headers)
		throws Exception {

		// The first connector is the one created for the address given to the Server constructor.
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + pathAndQuery))
			.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		if (body != null) {
			builder.header("Content-Type", "application/json");
		}
		if (token != null) {
			builder.header("Authorization", "Bearer " + token);
		}
		for (int i = 0; i < headers.length; i += 2) {
			builder.header(headers[i], headers[i + 1]);
		}
		return client.send(builder.build(), HttpResponse.BodyHandlers.ofString());
	}


	@Override
	public void close() throws Exception {
		server.stop();
	}
}
