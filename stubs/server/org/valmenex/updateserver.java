/*
 * Stand-in for the game's update server, which can't be had here: a small HTTP server on this
 * machine that serves the files of a folder by their path. The game reaches it as its HTTP proxy
 * (http.proxyHost=127.0.0.1, http.proxyPort), so the update URL in main stays as written.
 * Run: java stubs/server/org/valmenex/updateserver.java FOLDER [PORT]   (port 18080 by default)
 */
package org.valmenex;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class updateserver {
	public static HttpServer start(final File folder, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			File file = new File(folder, exchange.getRequestURI().getPath());
			if (file.isFile()) {
				exchange.sendResponseHeaders(200, file.length());
				try (OutputStream body = exchange.getResponseBody()) {
					Files.copy(file.toPath(), body);
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 18080;
		start(new File(args[0]), port);
		System.out.println("update server: " + args[0] + " on 127.0.0.1:" + port);
	}
}
