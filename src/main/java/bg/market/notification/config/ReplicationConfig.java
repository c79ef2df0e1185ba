/*
 * Brings ReplicationAutoConfiguration into this service's context through @Import, and declares
 * nothing else.
 */
package bg.market.notification.config;

import bg.market.replication.ReplicationAutoConfiguration;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(ReplicationAutoConfiguration.class)
public class ReplicationConfig { }
