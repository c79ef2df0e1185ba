/*
 * Notification severity levels, each with a display label; UNKNOWN is given to the severity
 * converter.
 */
package bg.market.notification.domain;

public enum NotificationSeverity {

    INFO("За сведение"),
    WARNING("Внимание"),
    CRITICAL("Спешно"),

    UNKNOWN("Друго");

    private final String label;

    NotificationSeverity(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }
}
