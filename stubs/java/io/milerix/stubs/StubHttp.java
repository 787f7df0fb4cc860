package io.milerix.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

// What the stand-in servers in stubs/ share: a JDK HTTP server on this machine that answers JSON.
public final class StubHttp {

    public static final ObjectMapper MAPPER = new ObjectMapper();

    public interface Route {
        // answers the request's JSON, or throws Status
        Object answer(HttpExchange exchange, String[] path) throws Exception;
    }

    public static class Status extends RuntimeException {
        final int code;

        public Status(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private StubHttp() {
    }

    public static HttpServer start(String name, int port, Route route) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            int code = 200;
            Object answer;
            try {
                answer = route.answer(exchange, exchange.getRequestURI().getPath().replaceAll("^/|/$", "").split("/"));
            } catch (Status e) {
                code = e.code;
                answer = MAPPER.createObjectNode().put("message", e.getMessage());
            } catch (Exception e) {
                code = 500;
                answer = MAPPER.createObjectNode().put("message", String.valueOf(e));
            }
            byte[] bytes = MAPPER.writeValueAsBytes(answer);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(bytes);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println(name + " listening on http://localhost:" + server.getAddress().getPort());
        return server;
    }

    public static JsonNode body(HttpExchange exchange) throws IOException {
        return MAPPER.readTree(exchange.getRequestBody());
    }

    public static boolean is(HttpExchange exchange, String method, String[] path, int length) {
        return exchange.getRequestMethod().equals(method) && path.length == length;
    }
}
