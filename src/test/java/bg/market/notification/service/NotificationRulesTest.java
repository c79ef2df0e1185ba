/*
 * Tests NotificationRules on its own, without Spring or HTTP, using hand-built client records and
 * the default settings. Each test feeds cases on both sides of a threshold. It checks which
 * findings come out, in input order, and with what type and severity.
 */
package bg.market.notification.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import bg.market.notification.client.InventoryClient.ExpiringBatch;
import bg.market.notification.client.InventoryClient.ReorderSuggestion;
import bg.market.notification.client.PurchaseClient.PurchaseOrderView;
import bg.market.notification.domain.NotificationSettings;
import bg.market.notification.domain.NotificationSeverity;
import bg.market.notification.domain.NotificationType;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The edges of the rules, with the default settings: expiry 7 days (2 critical), grace 1 day, 7 days without a date. */
class NotificationRulesTest {

    /**
     * A fixed today keeps due dates and backorder ages repeatable. It is passed to backorders,
     * while batches get their day counts directly.
     */
    static final LocalDate TODAY = LocalDate.of(2026, 3, 10);
    final NotificationRules rules = new NotificationRules(NotificationSettings.defaults());

    @Test
    void shelfLifeKeepsTheWindowsEdgeAndGradesBySeverity() {
        // 8 days is outside the 7-day window and is dropped. 7 and 3 are EXPIRING INFO, and 2, at
        // the critical limit, is WARNING. 0 flagged expired and -1 not flagged are both EXPIRED
        // CRITICAL, so either the flag or a negative count is enough.
        List<Finding> found = rules.shelfLife(List.of(batch(8, false), batch(7, false), batch(3, false),
                batch(2, false), batch(0, true), batch(-1, false)));
        assertThat(found).extracting(Finding::type, Finding::severity).containsExactly(
                tuple(NotificationType.EXPIRING, NotificationSeverity.INFO),
                tuple(NotificationType.EXPIRING, NotificationSeverity.INFO),
                tuple(NotificationType.EXPIRING, NotificationSeverity.WARNING),
                tuple(NotificationType.EXPIRED, NotificationSeverity.CRITICAL),
                tuple(NotificationType.EXPIRED, NotificationSeverity.CRITICAL));
        // Index 3 is the batch at 0 days flagged expired. Its key starts with the EXPIRED type.
        assertThat(found.get(3).key()).startsWith("EXPIRED:");
    }

    @Test
    void lowStockLeavesOutWhatIsOnOrderAndTellsOutFromLow() {
        UUID onOrder = UUID.randomUUID();
        // The article on order is left out even though its stock is 0, and the other 0 is
        // OUT_OF_STOCK CRITICAL. Stock 6 with 3 days left is WARNING, while stock 6 with no
        // days-left figure is only INFO.
        List<Finding> found = rules.lowStock(List.of(suggestion(onOrder, "0", "0"), suggestion(UUID.randomUUID(), "0", "0"),
                suggestion(UUID.randomUUID(), "6", "3"), suggestion(UUID.randomUUID(), "6", null)), Set.of(onOrder));
        assertThat(found).extracting(Finding::type, Finding::severity).containsExactly(
                tuple(NotificationType.OUT_OF_STOCK, NotificationSeverity.CRITICAL),
                tuple(NotificationType.LOW_STOCK, NotificationSeverity.WARNING),
                tuple(NotificationType.LOW_STOCK, NotificationSeverity.INFO));
    }

    @Test
    void backordersPassTheGraceOrTheWaitWithoutADate() {
        // With one day of grace, an order due 1 day back is dropped, 2 days back is WARNING and 7
        // days back is CRITICAL. RECEIVED and zero outstanding both drop out. With no date, 6 days
        // since sending drops out, while 7 days is CRITICAL with a null due date.
        List<Finding> found = rules.backorders(List.of(
                order("SENT", TODAY.minusDays(1), null, "5"),           // within the grace
                order("SENT", TODAY.minusDays(2), null, "5"),           // one day past it
                order("PARTIALLY_RECEIVED", TODAY.minusDays(7), null, "5"),
                order("RECEIVED", TODAY.minusDays(9), null, "5"),       // not waiting
                order("SENT", TODAY.minusDays(9), null, "0"),           // all delivered
                order("SENT", null, TODAY.minusDays(6), "5"),           // sent 6 days ago, no date
                order("SENT", null, TODAY.minusDays(7), "5")), TODAY);
        assertThat(found).extracting(Finding::severity, Finding::dueDate).containsExactly(
                tuple(NotificationSeverity.WARNING, TODAY.minusDays(2)),
                tuple(NotificationSeverity.CRITICAL, TODAY.minusDays(7)),
                tuple(NotificationSeverity.CRITICAL, null));
        // The amount is the outstanding value, 5 × 1.10 = 5.50, compared by value so the scale
        // does not matter.
        assertThat(found.get(0).amount()).isEqualByComparingTo("5.50");
    }

    @Test
    void onlyTheRulesOwnKeysAreTheirs() {
        UUID id = UUID.randomUUID();
        // A key is the type's name, a colon and the id in canonical lower-case form. "1-1-1-1-1"
        // is accepted by UUID.fromString but refused here, and so is the upper-case form.
        assertThat(NotificationRules.writes(NotificationType.EXPIRING, "EXPIRING:" + id)).isTrue();
        assertThat(NotificationRules.writes(NotificationType.EXPIRED, "EXPIRING:" + id)).isFalse();
        assertThat(NotificationRules.writes(NotificationType.EXPIRING, "EXPIRING:1-1-1-1-1")).isFalse();
        assertThat(NotificationRules.writes(NotificationType.EXPIRING, "EXPIRING:" + id.toString().toUpperCase())).isFalse();
    }

    private static ExpiringBatch batch(long daysLeft, boolean expired) {
        // The expiry date is TODAY moved by daysLeft, whether or not the expired flag is set.
        return new ExpiringBatch(UUID.randomUUID(), "B", UUID.randomUUID(), "Мляко", "бр",
                TODAY.plusDays(daysLeft), daysLeft, expired, BigDecimal.ONE, BigDecimal.ONE);
    }

    private static ReorderSuggestion suggestion(UUID article, String stock, String daysLeft) {
        // A null daysLeft stays null, which is the case graded INFO above.
        return new ReorderSuggestion(article, "Хляб", "бр", new BigDecimal(stock), BigDecimal.TEN, BigDecimal.TEN,
                BigDecimal.ONE, daysLeft == null ? null : new BigDecimal(daysLeft), null);
    }

    private static PurchaseOrderView order(String status, LocalDate expected, LocalDate sent, String outstanding) {
        // A sent date becomes 10:00 Sofia time on that day. Each order has one line, with the
        // outstanding quantity at 1.10 a unit.
        return new PurchaseOrderView(UUID.randomUUID(), "PO-1", UUID.randomUUID(), "Доставчик", status, expected,
                sent == null ? null : sent.atStartOfDay(ZoneId.of("Europe/Sofia")).plusHours(10).toInstant(),
                null, List.of(new PurchaseOrderView.Line(UUID.randomUUID(), UUID.randomUUID(), "Хляб", "бр",
                null, null, new BigDecimal(outstanding), new BigDecimal("1.10"))));
    }
}
