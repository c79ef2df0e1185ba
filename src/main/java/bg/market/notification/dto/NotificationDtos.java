/*
 * Groups the records that carry notifications, per-type totals, snooze and close requests,
 * threshold settings and scan outcomes in and out of the notification service. Request records
 * carry Jakarta validation bounds, such as a snooze of 1 to 90 days and notes of at most 500
 * characters.
 */
package bg.market.notification.dto;

import bg.market.notification.domain.NotificationSeverity;
import bg.market.notification.domain.NotificationStatus;
import bg.market.notification.domain.NotificationType;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

public final class NotificationDtos
{
    /**
     * Private, so the holder class is never instantiated and only its nested records are used.
     */
    private NotificationDtos()
    {
    }

    /** What the panel shows for one notification. */
    public record Response(
            UUID id,
            NotificationType type,
            String typeLabel,
            NotificationSeverity severity,
            String severityLabel,
            NotificationStatus status,
            String statusLabel,
            String title,
            String details,
            UUID articleId,
            String articleName,
            UUID referenceId,
            String referenceLabel,
            BigDecimal quantity,
            String unit,
            BigDecimal amount,
            LocalDate dueDate,
            Instant firstSeenAt,
            Instant lastSeenAt,
            Instant snoozedUntil,
            String handledBy,
            Instant handledAt,
            String handledNote)
    {
    }

    /** Totals per type, plus the outcome of the last scan. */
    public record Summary(
            int total,
            int urgent,
            List<Summary.TypeCount> byType,
            Instant lastScanAt,
            String lastScanError)
    {
        /** How many of a given kind are waiting. */
        public record TypeCount(NotificationType type, String label, int count, int urgent)
        {
        }
    }

    /** Snooze for a number of days, or until a given date. */
    public record SnoozeRequest(
            @Min(1) @Max(90) Integer days,
            LocalDate until,
            @Size(max = 500) String note)
    {
    }

    /** Closing a notification, with an optional note. */
    public record HandleRequest(
            @Size(max = 500) String note)
    {
    }

    /** The thresholds the team tunes to its own business. */
    public record SettingsResponse(
            int expiryDays,
            int expiryCriticalDays,
            boolean expiryEnabled,
            boolean lowStockEnabled,
            boolean backorderEnabled,
            int backorderGraceDays,
            int backorderDaysWithoutDate,
            int scanMinutes,
            Instant updatedAt,
            String updatedBy)
    {
    }

    /**
     * A settings change in which every field is boxed, so any of them may be null. Jakarta
     * validation treats a null as valid and checks only the values that are present. For example,
     * a scanMinutes of 0 or 1441 is rejected, while a missing scanMinutes passes.
     */
    public record SettingsRequest(
            @Min(0) @Max(365) Integer expiryDays,
            @Min(0) @Max(60) Integer expiryCriticalDays,
            Boolean expiryEnabled,
            Boolean lowStockEnabled,
            Boolean backorderEnabled,
            @Min(0) @Max(60) Integer backorderGraceDays,
            @Min(1) @Max(365) Integer backorderDaysWithoutDate,
            @Min(1) @Max(1440) Integer scanMinutes)
    {
    }

    /** What one scan found. */
    public record ScanResult(
            int found,
            int created,
            int updated,
            int gone,
            Instant scannedAt,
            String error)
    {
    }
}
