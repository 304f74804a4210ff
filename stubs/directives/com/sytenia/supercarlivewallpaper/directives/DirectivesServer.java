// Stand-in for the app's ad/directives web service (which can't be had): serves directives.json and
// promo.jpg from a folder and records the /register calls, on 127.0.0.1 only.
package com.sytenia.supercarlivewallpaper.directives;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class DirectivesServer {
    private final int port;
    private final Path filesDir;
    private HttpServer server;
    private int registerCount;
    private String lastRegister;

    public DirectivesServer(int port, Path filesDir) {
        this.port = port;
        this.filesDir = filesDir;
    }

    public synchronized void start() throws IOException {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        server = null;
    }

    public synchronized int registerCount() {
        return registerCount;
    }

    /** The body of the last /register call; null before any. */
    public synchronized String lastRegister() {
        return lastRegister;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (path.equals("/register") && method.equals("POST")) {
                String call;
                try (InputStream in = exchange.getRequestBody()) {
                    call = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                synchronized (this) {
                    registerCount++;
                    lastRegister = call;
                }
                send(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/directives.json") && method.equals("GET")) {
                sendFile(exchange, "directives.json", "application/json");
            } else if (path.equals("/promo.jpg") && method.equals("GET")) {
                sendFile(exchange, "promo.jpg", "image/jpeg");
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private void sendFile(HttpExchange exchange, String name, String type) throws IOException {
        Path file = filesDir.resolve(name);
        if (!Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, type, Files.readAllBytes(file));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
