/*
 * Holds the three JPA attribute converters used by Notification's enum columns; each passes its
 * enum class and that enum's UNKNOWN constant to LenientEnumConverter.
 */
package bg.market.notification.domain;

import jakarta.persistence.Converter;

public final class NotificationConverters {

    /**
     * The private constructor stops instances, since the class only hosts nested converters.
     */
    private NotificationConverters() {
    }

    @Converter
    public static class Type extends LenientEnumConverter<NotificationType> {
        public Type() {
            super(NotificationType.class, NotificationType.UNKNOWN);
        }
    }

    @Converter
    public static class Severity extends LenientEnumConverter<NotificationSeverity> {
        public Severity() {
            super(NotificationSeverity.class, NotificationSeverity.UNKNOWN);
        }
    }

    @Converter
    public static class Status extends LenientEnumConverter<NotificationStatus> {
        public Status() {
            super(NotificationStatus.class, NotificationStatus.UNKNOWN);
        }
    }
}
