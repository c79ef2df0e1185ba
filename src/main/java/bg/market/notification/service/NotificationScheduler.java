/*
 * Runs the notification scan from a one-minute poll, but a pass fires only when the start gate is
 * open and nextRun has passed. The ready event moves the first pass to 45 seconds after startup.
 * After a successful pass, the next one is set scanMinutes later; after a runtime failure, it is
 * set five minutes later. nextRun is volatile because the event listener and the scheduled tick
 * may run on different threads.
 */
package bg.market.notification.service;

import bg.market.notification.dto.NotificationDtos;
import bg.market.replication.StartGate;

import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Runs the notification scan on a timer. Skips entirely while the start gate
 * is closed.
 */
@Component
public class NotificationScheduler
{
    private static final Logger log = LoggerFactory.getLogger(NotificationScheduler.class);

    private final NotificationService service;
    private final StartGate startGate;

    /** When the next pass is due; polled every minute, fired on the configured cadence. */
    private volatile Instant nextRun = Instant.EPOCH;

    public NotificationScheduler(NotificationService service, StartGate startGate)
    {
        this.service = service;
        this.startGate = startGate;
    }

    /* First pass 45 seconds after startup. */
    @EventListener(ApplicationReadyEvent.class)
    public void scanShortlyAfterStart()
    {
        // Replaces the EPOCH start value, which would otherwise let the first open-gate tick scan
        // at once.
        nextRun = Instant.now().plusSeconds(45);
    }

    @Scheduled(fixedDelay = 60_000)
    public void tick()
    {
        // A closed gate leaves nextRun unchanged, so a pass that is due runs on the first tick
        // after the gate opens.
        if (!startGate.isOpen())
        {
            return;
        }
        if (Instant.now().isBefore(nextRun))
        {
            return;
        }
        try
        {
            NotificationDtos.ScanResult result = service.scan();
            // Logs only when notifications appeared or went away.
            if (result.created() > 0 || result.gone() > 0)
            {
                log.info("известия: {} нови, {} отпаднали, {} общо намерени",
                        result.created(), result.gone(), result.found());
            }
            // Reads scanMinutes fresh after each pass and floors it at 1. For example, 15 gives
            // 900 seconds, and 0 gives 60.
            nextRun = Instant.now().plusSeconds(60L * Math.max(1, service.settings().getScanMinutes()));
        }
        catch (RuntimeException e)
        {
            /* Retry in five minutes. */
            log.warn("проверката за известия не мина: {}", e.toString());
            // Without this, nextRun would stay in the past and the next tick a minute later would
            // try again.
            nextRun = Instant.now().plusSeconds(300);
        }
    }
}
