/*
 * Spring Data access to stored notifications. Most queries are derived from method names, and
 * findVisible is written out in JPQL.
 */
package bg.market.notification.repository;

import bg.market.notification.domain.Notification;
import bg.market.notification.domain.NotificationStatus;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface NotificationRepository extends JpaRepository<Notification, UUID>
{
    /** Everything in any of the given states. */
    List<Notification> findByStatusIn(List<NotificationStatus> statuses);

    /** Open rows plus snoozes whose time is up. */
    default List<Notification> findVisible(Instant now)
    {
        // Binds the two status constants as parameters, so the query text names no enum literals.
        return findVisible(now, NotificationStatus.OPEN, NotificationStatus.SNOOZED);
    }

    /**
     * A snoozed row comes back once its snoozedUntil is at or before now. A snoozed row with a
     * null snoozedUntil never matches, and rows in any other status besides OPEN never match
     * either.
     */
    @Query("""
           select n from Notification n
            where n.status = :open
               or (n.status = :snoozed and n.snoozedUntil is not null and n.snoozedUntil <= :now)
           """)
    List<Notification> findVisible(
            @Param("now") Instant now,
            @Param("open") NotificationStatus open,
            @Param("snoozed") NotificationStatus snoozed);

    /** Everything not in the given state, most recent first. */
    List<Notification> findByStatusNotOrderByLastSeenAtDesc(NotificationStatus status);
}
