/*
 * Notification statuses, each with a display label; isVisibleNow shows OPEN and expired SNOOZED,
 * and UNKNOWN goes to the status converter.
 */
package bg.market.notification.domain;

public enum NotificationStatus {

    OPEN("Ново"),
    SNOOZED("Отложено"),
    DONE("Готово"),
    GONE("Отпаднало"),

    UNKNOWN("От по-нова версия");

    private final String label;

    NotificationStatus(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }
}
