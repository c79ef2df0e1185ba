package bg.market.notification.service;

import bg.market.notification.domain.NotificationSeverity;
import bg.market.notification.domain.NotificationType;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.UUID;

/**
 * What the rules hand over: the thing worth telling about, without a row in
 * this service's database behind it.
 *
 * @param key       names the instance that was found (e.g. {@code EXPIRING:<batchId>})
 * @param referenceId the batch or purchase order the notification is about;
 *                  {@code null} when the notification is about an article
 */
public record Finding(
        NotificationType type,
        NotificationSeverity severity,
        String key,
        String title,
        String details,
        UUID articleId,
        String articleName,
        UUID referenceId,
        String referenceLabel,
        BigDecimal quantity,
        String unit,
        BigDecimal amount,
        LocalDate dueDate)
{
}
