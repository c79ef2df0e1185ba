/*
 * Gives outgoing Feign calls a bearer token that this service signs itself with the shared HMAC
 * key. The token's subject is fixed and its role claim is WAREHOUSE. The token is cached in two
 * volatile fields, and the synchronized currentToken method re-signs it when it nears expiry.
 * Because that method is synchronized, concurrent calls sign at most one new token at a time.
 */
package bg.market.notification.config;

import feign.RequestInterceptor;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Date;
import java.util.UUID;

import javax.crypto.SecretKey;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Identity of this service when it calls its neighbours: every outgoing call
 * carries a self-issued token with the warehouse role.
 */
@Configuration
public class ServiceCallConfig {

    /** Fixed subject of the service token. */
    private static final UUID SERVICE_ID =
            UUID.fromString("00000000-0000-0000-0000-0000000000f7");

    /**
     * The token lasts 300 seconds; with the 30-second margin below, each token is reused for about
     * 270 seconds.
     */
    private static final long LIFETIME_SECONDS = 300;

    private final SecretKey key;

    /**
     * Starts as null and validUntil starts at the epoch, so the first call always signs a token.
     * Both fields are written only under the lock, and volatile makes the writes visible to every
     * thread.
     */
    private volatile String token;
    private volatile Instant validUntil = Instant.EPOCH;

    public ServiceCallConfig(
            @Value("${jwt.secret:dev-only-shared-jwt-secret-change-me-in-production-min-256-bits-required}") String secret) {
        // The secret's UTF-8 bytes become the HMAC key, and jjwt's Keys.hmacShaKeyFor rejects
        // anything under 256 bits. So a short secret fails while this configuration is being
        // built.
        this.key = Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8));
    }

    @Bean
    public RequestInterceptor serviceToken() {
        // Runs on each Feign request and calls currentToken every time, so the cache there decides
        // whether a new token is signed.
        return template -> template.header("Authorization", "Bearer " + currentToken());
    }

    /** One token serves every call until thirty seconds before it lapses. */
    private synchronized String currentToken() {
        // A token signed at t=0 expires at t=300. From just after t=270 the check is true and a
        // new token replaces it, so callers never receive a token that is about to lapse.
        if (token == null || Instant.now().isAfter(validUntil.minusSeconds(30))) {
            var now = Instant.now();
            var expires = now.plusSeconds(LIFETIME_SECONDS);
            token = Jwts.builder()
                    .subject(SERVICE_ID.toString())
                    .claim("username", "notification-service")
                    .claim("fullName", "Известия")
                    .claim("role", "WAREHOUSE")
                    .issuedAt(Date.from(now))
                    .expiration(Date.from(expires))
                    .signWith(key)
                    .compact();
            // Set right after token, inside the same lock, so both fields describe the same token.
            validUntil = expires;
        }
        return token;
    }
}
