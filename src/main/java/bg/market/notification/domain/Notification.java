/*
 * JPA entity for one notification row in the notifications table, tagged with the replication name
 * "notification". Its type, severity and status enums are stored as strings through the converters
 * in NotificationConverters. The row carries optional article, reference, quantity, amount and
 * due-date details, plus first/last-seen times, snooze and handling fields. isVisibleNow is the
 * only logic here: it decides visibility from status and snoozedUntil.
 */
package bg.market.notification.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor @AllArgsConstructor
@Builder
@Replicated("notification")
@Entity
@Table(name = "notifications")
public class Notification {

    /**
     * The id has no generation strategy, so the caller must assign the UUID before persisting.
     */
    @Id
    private UUID id;

    @Convert(converter = NotificationConverters.Type.class)
    @Column(name = "type", nullable = false, length = 30)
    private NotificationType type;

    @Convert(converter = NotificationConverters.Severity.class)
    @Column(name = "severity", nullable = false, length = 20)
    private NotificationSeverity severity;

    @Convert(converter = NotificationConverters.Status.class)
    @Column(name = "status", nullable = false, length = 20)
    private NotificationStatus status;

    @Column(name = "notification_key", nullable = false, length = 200)
    private String notificationKey;

    @Column(name = "title", nullable = false, length = 300)
    private String title;

    @Column(name = "details", length = 1000)
    private String details;


    @Column(name = "article_id")
    private UUID articleId;

    @Column(name = "article_name", length = 300)
    private String articleName;

    @Column(name = "reference_id")
    private UUID referenceId;

    @Column(name = "reference_label", length = 200)
    private String referenceLabel;

    /**
     * Precision 14 with scale 3 allows up to 11 integer digits and three decimals; amount below
     * keeps two decimals.
     */
    @Column(name = "quantity", precision = 14, scale = 3)
    private BigDecimal quantity;

    @Column(name = "unit", length = 30)
    private String unit;

    @Column(name = "amount", precision = 14, scale = 2)
    private BigDecimal amount;

    @Column(name = "due_date")
    private LocalDate dueDate;

    @Column(name = "first_seen_at", nullable = false)
    private Instant firstSeenAt;

    @Column(name = "last_seen_at", nullable = false)
    private Instant lastSeenAt;

    @Column(name = "snoozed_until")
    private Instant snoozedUntil;

    @Column(name = "handled_by", length = 200)
    private String handledBy;

    @Column(name = "handled_at")
    private Instant handledAt;

    @Column(name = "handled_note", length = 500)
    private String handledNote;


    /**
     * This is a primitive int, so a builder or no-args instance that never sets it stores 0.
     */
    @Column(name = "resolved_round", nullable = false)
    private int resolvedRound;


    /**
     * OPEN is always visible. SNOOZED is visible only once the snooze has run out: with
     * snoozedUntil = 10:00 and now = 10:00, isAfter is false, so it shows. A SNOOZED row with a
     * null snoozedUntil stays hidden. DONE, GONE and UNKNOWN return false.
     */
    public boolean isVisibleNow(Instant now) {
        if (status == NotificationStatus.OPEN)
            return true;
        return status == NotificationStatus.SNOOZED
                && snoozedUntil != null
                && !snoozedUntil.isAfter(now);
    }
}
