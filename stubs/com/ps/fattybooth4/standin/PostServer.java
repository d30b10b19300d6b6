/*
 * Stand-in for the Facebook and Twitter upload services, whose sign-in is not rebuilt: an HTTP
 * server on this machine (the JDK's com.sun.net.httpserver) that takes the app's multipart posts
 * on /facebook and /twitter, keeps each one in POSTS and answers 200.
 */
package com.ps.fattybooth4.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public class PostServer {
    /**
     * The port in the app's upload URLs.
     */
    public static final int PORT = 8765;

    public static final List<Post> POSTS = new CopyOnWriteArrayList<Post>();

    public static class Post {
        public final String path;
        public final String message;
        public final byte[] picture;

        Post(String path, String message, byte[] picture) {
            this.path = path;
            this.message = message;
            this.picture = picture;
        }
    }

    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        HttpHandler handler = new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
                String message = null;
                byte[] picture = null;
                for (String part : body.split(Pattern.quote(boundary))) {
                    int start = part.indexOf("\r\n\r\n");
                    if (start < 0) {
                        continue;
                    }
                    String head = part.substring(0, start);
                    byte[] content = part.substring(start + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                    if (head.contains("name=\"message\"")) {
                        message = new String(content, StandardCharsets.UTF_8);
                    } else if (head.contains("name=\"picture\"")) {
                        picture = content;
                    }
                }
                POSTS.add(new Post(exchange.getRequestURI().getPath(), message, picture));
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        };
        server.createContext("/facebook", handler);
        server.createContext("/twitter", handler);
        server.start();
        return server;
    }
}
