/*
 * Runs a JDK HttpServer on a cached thread pool with one handler for every path, so a held
 * /slow.mp3 response does not block other requests. Bodies are generated from the path alone,
 * letting tests compare downloaded files with body(path). A single latch holds every /slow.mp3
 * response part way until release or close counts it down. Once it is counted down, held responses
 * and all later ones complete at once.
 */
package com.pridania.ramadhan_playstore1;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Serves audio over HTTP on localhost: /audio/* as 3 MB of audio/mpeg, /slow.mp3 the same but held
 * after 2.5 MB until release, /page.html as text/html, anything else 404.
 */
final class AudioServer implements AutoCloseable {
    private static final int SIZE = 3 * 1048576;
    private final HttpServer server;
    /**
     * One-shot: after the first countDown, later /slow.mp3 requests are no longer held.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    AudioServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    static byte[] body(String path) {
        byte[] body = new byte[SIZE];
        for (int i = 0; i < SIZE; i++) {
            // Each byte mixes its index with the path's hash, so the same path always gives the
            // same body and different paths differ.
            body[i] = (byte) (i * 31 + path.hashCode());
        }
        return body;
    }

    void release() {
        release.countDown();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean audio = path.startsWith("/audio/") || path.equals("/slow.mp3");
        byte[] body = audio ? body(path) : path.equals("/page.html") ? "<html></html>".getBytes() : new byte[0];
        exchange.getResponseHeaders().set("Content-Type", audio ? "audio/mpeg" : "text/html; charset=utf-8");
        // Paths other than audio and /page.html get an empty body, hence 404, and a length of -1
        // tells HttpServer to send no body.
        exchange.sendResponseHeaders(audio || body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            // Only /slow.mp3 is held back, after SIZE * 5 / 6 = 2621440 of 3145728 bytes; the
            // flush pushes that part to the client before the wait.
            int held = path.equals("/slow.mp3") ? SIZE * 5 / 6 : body.length;
            out.write(body, 0, held);
            out.flush();
            if (held < body.length) {
                // Waits at most 20 seconds, then sends the rest whether or not release came.
                release.await(20, TimeUnit.SECONDS);
                out.write(body, held, body.length - held);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        release();
        server.stop(0);
    }
}
