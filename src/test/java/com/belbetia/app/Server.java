/*
 * Gives tests a real local HTTP endpoint. files maps request paths to bodies, requests counts
 * every hit, and url() builds addresses on the port the OS picked. A missing path gets 404 with no
 * body, a Range header gets 206 with the bytes from its offset, and any other request gets the
 * whole body with 200.
 */
package com.belbetia.app;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** An HTTP server on 127.0.0.1 serving the bodies put in files by path; it honours "Range: bytes=N-". */
class Server implements AutoCloseable {
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final AtomicInteger requests = new AtomicInteger();
    private final HttpServer http;

    Server() throws IOException {
        // Port 0 lets the OS choose a free port, so servers in several tests do not clash.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] body = files.get(exchange.getRequestURI().getPath());
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Non-digits are stripped from the header, so "bytes=500-" gives offset 500.
            int from = range == null || body == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            // The length sent is the remaining byte count; -1 tells HttpServer that no body
            // follows.
            exchange.sendResponseHeaders(body == null ? 404 : from > 0 ? 206 : 200, body == null ? -1 : body.length - from);
            if (body != null) exchange.getResponseBody().write(body, from, body.length - from);
            exchange.close();
        });
        http.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Lowercase hex, two digits per byte, 64 characters for a SHA-256 digest.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    @Override
    public void close() {
        http.stop(0);
    }
}
