/*
 * JPA entity for the notification settings, replicated as "notification_settings". It holds on/off
 * switches and day counts for low-stock, expiry and backorder notifications, a scan interval in
 * minutes, and who last changed them and when. defaults() builds an unsaved instance under the
 * fixed ID.
 */
package bg.market.notification.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Replicated("notification_settings")
@Entity
@Table(name = "notification_settings")
public class NotificationSettings {

    /**
     * Fixed primary key that defaults() assigns, so the settings row built from defaults always
     * has this id.
     */
    public static final UUID ID = UUID.fromString("00000000-0000-0000-0000-0000000000e1");

    @Id
    private UUID id;

    /**
     * Defaults to 7, while expiryCriticalDays defaults to 2, so the critical window is the smaller
     * of the two.
     */
    @Column(name = "expiry_days", nullable = false)
    private int expiryDays;

    @Column(name = "expiry_critical_days", nullable = false)
    private int expiryCriticalDays;

    @Column(name = "low_stock_enabled", nullable = false)
    private boolean lowStockEnabled;

    @Column(name = "expiry_enabled", nullable = false)
    private boolean expiryEnabled;

    @Column(name = "backorder_enabled", nullable = false)
    private boolean backorderEnabled;

    /**
     * Defaults to 1 day; backorderDaysWithoutDate defaults to 7.
     */
    @Column(name = "backorder_grace_days", nullable = false)
    private int backorderGraceDays;

    @Column(name = "backorder_days_without_date", nullable = false)
    private int backorderDaysWithoutDate;


    /**
     * Defaults to 10 minutes in defaults().
     */
    @Column(name = "scan_minutes", nullable = false)
    private int scanMinutes;


    @Column(name = "updated_at", nullable = false)
    private Instant updatedAt;

    /**
     * Nullable, and defaults() leaves it null.
     */
    @Column(name = "updated_by", length = 200)
    private String updatedBy;

    /**
     * Each call returns a new, unsaved object with the fixed ID, all three switches on, and
     * updatedAt stamped with the current instant at call time.
     */
    public static NotificationSettings defaults() {
        return NotificationSettings.builder()
                                   .id(ID)
                                   .expiryDays(7)
                                   .expiryCriticalDays(2)
                                   .expiryEnabled(true)
                                   .lowStockEnabled(true)
                                   .backorderEnabled(true)
                                   .backorderGraceDays(1)
                                   .backorderDaysWithoutDate(7)
                                   .scanMinutes(10)
                                   .updatedAt(Instant.now())
                                   .build();
    }
}
