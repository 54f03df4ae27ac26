/*
 * Serves every path from the one root context by dropping the leading slash and looking the rest
 * up under stubs, relative to the working directory, so /a.mp3 reads stubs/a.mp3. A regular file
 * goes out as audio/mpeg with 200. Anything else gets the fixed HTML body, with 200 only for names
 * ending in .html and 404 otherwise, so a request for / answers 404.
 */
package com.cysator.surat.yasin.dan.ayat.kursi.mp3;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/** A local HTTP server for the tests: stubs/ files as audio/mpeg, *.html as a page, else a 404 page. */
final class Served implements AutoCloseable {
    private final HttpServer server;

    Served(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            File file = new File("stubs", name);
            boolean audio = file.isFile();
            byte[] body = audio ? Files.readAllBytes(file.toPath()) : "<html>No audio here</html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", audio ? "audio/mpeg" : "text/html");
            exchange.sendResponseHeaders((audio || name.endsWith(".html")) ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    String url(String name) {
        return "http://localhost:" + server.getAddress().getPort() + "/" + name;
    }

    @Override
    public void close() {
        // A delay of 0 stops without waiting for open exchanges to finish.
        server.stop(0);
    }
}
