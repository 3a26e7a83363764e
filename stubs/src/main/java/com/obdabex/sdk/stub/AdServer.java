package com.obdabex.sdk.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

/**
 * Stand-in for the ad server, not the real service: serves a folder on 127.0.0.1.
 * "ad.html?appkey=K" answers with the app's ad list, the file K.json; any other path with the file
 * of that name; 404 where there is none. Run as a program: AdServer FOLDER PORT.
 */
public final class AdServer {

    public static HttpServer start(final File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                URI uri = exchange.getRequestURI();
                String name = uri.getPath();
                String query = uri.getQuery();
                if (name.equals("/ad.html") && query != null && query.startsWith("appkey=")) {
                    name = query.substring("appkey=".length()) + ".json";
                }
                File file = new File(folder, name);
                if (!file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    byte[] body = Files.readAllBytes(file.toPath());
                    exchange.sendResponseHeaders(200, body.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(body);
                }
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("ad server on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
