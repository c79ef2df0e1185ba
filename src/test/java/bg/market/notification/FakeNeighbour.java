/*
 * Runs a JDK HttpServer on a free loopback port that answers every path from the answers map, and
 * sends an empty JSON array for a path with no answer. Each call is counted, and it is also
 * counted as bad unless it carries a WAREHOUSE token signed with the shared secret. Tests fill
 * answers and point the Feign clients at url(), then read the counters. reset() clears the map and
 * both counters between tests, while the server keeps running.
 */
package bg.market.notification;

import com.sun.net.httpserver.HttpServer;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.SecretKey;

/**
 * The inventory and purchase services on loopback, for the tests: answers each path with the JSON
 * it was given (or the status, when a number), and counts calls and calls without a valid service token.
 */
class FakeNeighbour {

    /**
     * This is the same default secret the filter falls back to, so tokens made by the tests verify
     * in the service and the service's outgoing tokens verify here.
     */
    static final String SECRET = "dev-only-shared-jwt-secret-change-me-in-production-min-256-bits-required";
    static final SecretKey KEY = Keys.hmacShaKeyFor(SECRET.getBytes(StandardCharsets.UTF_8));

    final Map<String, String> answers = new ConcurrentHashMap<>();
    final AtomicInteger calls = new AtomicInteger();
    final AtomicInteger badTokens = new AtomicInteger();
    private final HttpServer server;

    FakeNeighbour() {
        try {
            // Port 0 lets the OS choose a free port, which url() reads back.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", exchange -> {
            calls.incrementAndGet();
            int status = 200;
            String body = answers.getOrDefault(exchange.getRequestURI().getPath(), "[]");
            try {
                // A missing header makes getFirst return null, and the substring call then throws
                // NullPointerException. The catch counts that as a bad token, just like a failed
                // signature or a wrong role.
                String token = exchange.getRequestHeaders().getFirst("Authorization").substring("Bearer ".length());
                if (!"WAREHOUSE".equals(Jwts.parser().verifyWith(KEY).build()
                        .parseSignedClaims(token).getPayload().get("role"))) {
                    throw new IllegalArgumentException("not a warehouse token");
                }
            } catch (RuntimeException e) {
                badTokens.incrementAndGet();
                status = 401;
            }
            // A three-digit answer replaces the status, even after a bad token, so an answer of
            // "503" gives status 503 with the body 503.
            if (body.matches("\\d{3}")) {
                status = Integer.parseInt(body);
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The length is the UTF-8 byte count rather than the character count, because answers
            // hold Cyrillic text.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    void reset() {
        answers.clear();
        calls.set(0);
        badTokens.set(0);
    }
}
