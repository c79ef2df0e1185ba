// Stand-in for the shared replication library (bg.market.replication), which is not available here.
package bg.market.replication;

import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.event.EventListener;

/** The start gate, opened when the application is ready, and the advice that fills SentFields. */
@Configuration
@Import(SentFieldsAdvice.class)
public class ReplicationAutoConfiguration {

    @Bean
    public StartGate startGate() {
        return new StartGate();
    }

    @EventListener(ApplicationReadyEvent.class)
    public void openStartGate() {
        startGate().open();
    }
}
