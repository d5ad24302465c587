/*
 * Stand-in for the three news sites, which can't be reached here. A small HTTP server on loopback
 * that answers a request for http://<host>/... with the file <folder>/<host>.xml, and 404 when it
 * has no file for that host. The app's fixed http:// addresses reach it through the JVM's standard
 * proxy settings, which start() points at it.
 */
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class FeedServer {

	private final HttpServer server;

	private FeedServer(final File folder) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String host = exchange.getRequestHeaders().getFirst("Host").split(":")[0];
			File file = new File(folder, host + ".xml");
			if (!file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				byte[] body = Files.readAllBytes(file.toPath());
				exchange.getResponseHeaders().set("Content-Type", "application/rss+xml");
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		server.start();
	}

	/** Serves the feeds in folder and points the JVM's HTTP proxy at the server. */
	public static FeedServer start(File folder) throws IOException {
		FeedServer feeds = new FeedServer(folder);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(feeds.server.getAddress().getPort()));
		return feeds;
	}

	public void stop() {
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}
}
