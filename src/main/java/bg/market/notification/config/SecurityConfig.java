/*
 * Builds the HTTP security chain for this service: no CSRF, no server-side session, and URL rules
 * checked in order. Because no session is kept, each request must carry its own credentials. The
 * injected JwtAuthenticationFilter reads them before Spring's username/password filter runs.
 * Method-level @PreAuthorize checks are switched on as well.
 */
package bg.market.notification.config;

import bg.market.notification.security.JwtAuthenticationFilter;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

@Configuration
@EnableWebSecurity
@EnableMethodSecurity
public class SecurityConfig {

    private final JwtAuthenticationFilter jwtAuthenticationFilter;

    public SecurityConfig(JwtAuthenticationFilter jwtAuthenticationFilter) {
        this.jwtAuthenticationFilter = jwtAuthenticationFilter;
    }

    /**
     * Stateless session management means nothing is remembered between requests, so authorization
     * depends on what the JWT filter sets on each request.
     */
    @Bean
    public SecurityFilterChain filterChain(HttpSecurity http) throws Exception {
        http
                .csrf(csrf -> csrf.disable())
                .sessionManagement(sm -> sm.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
                .authorizeHttpRequests(auth -> auth
                        .requestMatchers("/actuator/**").permitAll()
                        // The replication inbox is admin-only; the rest of replication is open.
                        .requestMatchers("/api/replication/inbox/**").hasRole("ADMIN")
                        .requestMatchers("/api/replication/**").permitAll()
                        // Notifications need the warehouse or admin role.
                        .requestMatchers("/api/notifications", "/api/notifications/**")
                            .hasAnyRole("ADMIN", "WAREHOUSE")
                        .requestMatchers(HttpMethod.GET, "/**").permitAll()
                        .anyRequest().authenticated()
                )
                .addFilterBefore(jwtAuthenticationFilter, UsernamePasswordAuthenticationFilter.class);
        return http.build();
    }
}
