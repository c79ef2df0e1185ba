/*
 * Reads a bearer token on each request and verifies its HMAC signature with a key built from the
 * shared secret. When the claims are complete, it puts an AuthenticatedUser with one ROLE_
 * authority into the security context. A request with no token, or with a token that fails any
 * check, goes on unauthenticated, and the security rules further down refuse it.
 */
package bg.market.notification.security;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import javax.crypto.SecretKey;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Authenticates a request that carries {@code Authorization: Bearer <token>} signed with
 * {@code jwt.secret}: subject (a UUID), username, fullName and role, the shape that
 * ServiceCallConfig mints. Any other request stays unauthenticated.
 */
@Component
public class JwtAuthenticationFilter extends OncePerRequestFilter {

    private static final String BEARER = "Bearer ";

    private final SecretKey key;

    public JwtAuthenticationFilter(
            @Value("${jwt.secret:dev-only-shared-jwt-secret-change-me-in-production-min-256-bits-required}") String secret) {
        // Keys.hmacShaKeyFor throws when the secret is shorter than 256 bits, so a too-short
        // jwt.secret stops the bean and the application from starting.
        this.key = Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        String header = request.getHeader(HttpHeaders.AUTHORIZATION);
        if (header != null && header.startsWith(BEARER)) {
            try {
                // parseSignedClaims checks the signature and also rejects a token whose expiry has
                // passed. Both failures are JwtException subclasses.
                Claims claims = Jwts.parser().verifyWith(key).build()
                        .parseSignedClaims(header.substring(BEARER.length())).getPayload();
                // UUID.fromString and UserRole.valueOf throw IllegalArgumentException for a
                // malformed subject or an unknown role, and NullPointerException when the claim is
                // absent. The catch below takes all three.
                AuthenticatedUser user = new AuthenticatedUser(UUID.fromString(claims.getSubject()),
                        claims.get("username", String.class), claims.get("fullName", String.class),
                        UserRole.valueOf(claims.get("role", String.class)));
                // The ROLE_ prefix makes the authority match Spring Security's role checks.
                // Credentials stay null because the token is already verified.
                SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(
                        user, null, List.of(new SimpleGrantedAuthority("ROLE_" + user.role().name()))));
            } catch (JwtException | IllegalArgumentException | NullPointerException e) {
                // Bad signature, expired, no subject or an unknown role: the request stays unauthenticated.
                SecurityContextHolder.clearContext();
            }
        }
        // Reached for every request, whether or not it was authenticated.
        chain.doFilter(request, response);
    }
}
