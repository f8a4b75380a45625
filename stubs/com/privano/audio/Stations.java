package com.privano.audio;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;

/**
 * Stand-in for the radio stations and podcast hosts that the playlists name: a small HTTP server on this
 * machine (http://localhost:8765/) that serves the files under stubs/stations/ by their path, with a
 * content type by extension, and 404 for any other path. With the query "?slow" the body comes in small
 * pieces over about two seconds, as from a slow host. The start command and the tests that need the
 * network start it.
 */
public final class Stations {
    public static final int PORT = Integer.getInteger("stations.port", 8765);
    public static final String ROOT = System.getProperty("stations.root", "stubs/stations");

    private Stations() {
    }

    /**
     * Starts the server once in this JVM; later calls do nothing, also from the class as another test
     * sandbox's class loader loads it again.
     */
    public static synchronized void start() throws IOException {
        if (System.getProperties().putIfAbsent("stations.started", "true") != null) {
            return;
        }
        HttpServer server = bind();
        server.createContext("/", exchange -> {
            File file = new File(ROOT, exchange.getRequestURI().getPath());
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                int piece = "slow".equals(exchange.getRequestURI().getQuery()) ? 256 : body.length;
                for (int i = 0; i < body.length; i += piece) {
                    out.write(body, i, Math.min(piece, body.length - i));
                    out.flush();
                    pause(piece < body.length ? 60 : 0);
                }
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Binds the port, waiting up to three minutes while another run on this machine holds it. */
    private static HttpServer bind() throws IOException {
        for (int tries = 0; ; tries++) {
            try {
                return HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            } catch (BindException e) {
                if (tries == 360) {
                    throw e;
                }
                pause(500);
            }
        }
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static String contentType(String name) {
        if (name.endsWith(".wav")) {
            return "audio/wav";
        } else if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (name.endsWith(".html")) {
            return "text/html";
        } else if (name.endsWith(".m3u")) {
            return "audio/x-mpegurl";
        }
        return "application/octet-stream";
    }
}
