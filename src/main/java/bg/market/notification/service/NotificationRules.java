/*
 * Turns inventory batches, reorder suggestions and purchase orders into Finding records, judged
 * against the NotificationSettings passed to the constructor. shelfLife, lowStock and backorders
 * each return an empty list when their switch in the settings is off. The static articlesOnOrder
 * builds the article set that lowStock takes, so articles that still have undelivered order lines
 * are not reported as low. Every key these rules mint has the form TYPE:uuid, and the static
 * writes method recognises exactly that shape.
 */
package bg.market.notification.service;

import bg.market.notification.client.InventoryClient;
import bg.market.notification.client.PurchaseClient;
import bg.market.notification.domain.NotificationSettings;
import bg.market.notification.domain.NotificationSeverity;
import bg.market.notification.domain.NotificationType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * What counts as something to tell about: numbers and dates go in, findings
 * come out.
 */
public final class NotificationRules
{
    /**
     * The zone that turns an order's sentAt instant into a calendar date, so the days-waiting
     * count follows local day boundaries.
     */
    private static final ZoneId SOFIA = ZoneId.of("Europe/Sofia");

    /** The types the shelf-life rule decides about. */
    public static final Set<NotificationType> SHELF_LIFE =
            Set.of(NotificationType.EXPIRED, NotificationType.EXPIRING);

    /**
     * The types the low-stock rule decides about.
     */
    public static final Set<NotificationType> STOCK =
            Set.of(NotificationType.LOW_STOCK, NotificationType.OUT_OF_STOCK);

    /**
     * The single type the backorder rule decides about.
     */
    public static final Set<NotificationType> BACKORDERS = Set.of(NotificationType.BACKORDER);

    /**
     * {@code true} only for keys of the shape {@code TYPE:uuid}, the keys these
     * rules mint.
     */
    public static boolean writes(NotificationType type, String key)
    {
        // Rejects null arguments and keys that carry another type's prefix. For example, an
        // EXPIRED:… key checked against EXPIRING returns false.
        if (type == null || key == null || !key.startsWith(type.name() + ":"))
        {
            return false;
        }
        try
        {
            // Takes everything after the colon that follows the type name.
            String id = key.substring(type.name().length() + 1);
            // Requires the canonical form. An uppercase or unpadded UUID still parses, but its
            // lowercase padded toString differs from the input, so the method returns false.
            return UUID.fromString(id).toString().equals(id);
        }
        catch (IllegalArgumentException e)
        {
            // UUID.fromString throws this on text that cannot be parsed as a UUID.
            return false;
        }
    }

    /**
     * Read on every rule call for thresholds and on/off switches. The rules hold no other instance
     * state.
     */
    private final NotificationSettings settings;

    public NotificationRules(NotificationSettings settings)
    {
        this.settings = settings;
    }

    /** Batches that are spent or about to be. */
    public List<Finding> shelfLife(List<InventoryClient.ExpiringBatch> batches)
    {
        List<Finding> findings = new ArrayList<>();
        if (!settings.isExpiryEnabled())
        {
            return findings;
        }
        for (InventoryClient.ExpiringBatch batch : batches)
        {
            // Only batches within expiryDays are kept. With expiryDays 7, a batch at daysLeft 8 is
            // skipped, while one at 7 or at any negative value goes on.
            if (batch.daysLeft() > settings.getExpiryDays())
            {
                continue;
            }
            // A batch counts as spent when it is flagged expired or its daysLeft is negative. A
            // daysLeft of 0 still counts as EXPIRING.
            boolean spent = batch.expired() || batch.daysLeft() < 0;
            NotificationType type = spent ? NotificationType.EXPIRED : NotificationType.EXPIRING;
            // A spent batch is CRITICAL. Otherwise, with expiryCriticalDays 2, a daysLeft of 2
            // gives WARNING and a daysLeft of 3 gives INFO.
            NotificationSeverity severity = spent
                    ? NotificationSeverity.CRITICAL
                    : batch.daysLeft() <= settings.getExpiryCriticalDays()
                    ? NotificationSeverity.WARNING : NotificationSeverity.INFO;

            // A null remaining quantity is shown as 0, because plain maps null to "0".
            String quantity = plain(batch.remainingQuantity()) + (batch.unit() == null ? "" : " " + batch.unit());
            // When there is no cost value, the value clause is left out of the details.
            String value = batch.valueAtCost() == null ? null : plain(batch.valueAtCost()) + " €";
            String title = spent
                    ? batch.articleName() + " - срокът е изтекъл на " + batch.expiryDate()
                    : batch.articleName() + " - " + daysLeftText(batch.daysLeft());
            String details = "Партида " + batch.batchNumber() + ", " + quantity
                    + (value == null ? "" : " на стойност " + value)
                    + (spent
                    ? ". Не се продава - брак или връщане."
                    : ". Пусни промоция или я извади напред.");

            // The key prefix follows the chosen type, so a batch that moves from EXPIRING to
            // EXPIRED gets a different key. The batch serves as the reference.
            findings.add(new Finding(type, severity,
                    (spent ? "EXPIRED:" : "EXPIRING:") + batch.batchId(),
                    title, details, batch.articleId(), batch.articleName(),
                    batch.batchId(), "Партида " + batch.batchNumber(),
                    batch.remainingQuantity(), batch.unit(), batch.valueAtCost(),
                    batch.expiryDate()));
        }
        return findings;
    }

    /**
     * Goods that have run out or nearly so. Articles already on order are left
     * out.
     */
    public List<Finding> lowStock(List<InventoryClient.ReorderSuggestion> suggestions, Set<UUID> onOrder)
    {
        List<Finding> findings = new ArrayList<>();
        if (!settings.isLowStockEnabled())
        {
            return findings;
        }
        for (InventoryClient.ReorderSuggestion suggestion : suggestions)
        {
            // Goods already on order are skipped. The set usually comes from articlesOnOrder.
            if (onOrder.contains(suggestion.articleId()))
            {
                continue;
            }
            // A null stock, or a stock of zero or less, is treated as out of stock.
            boolean out = suggestion.stock() == null || suggestion.stock().signum() <= 0;
            NotificationType type = out ? NotificationType.OUT_OF_STOCK : NotificationType.LOW_STOCK;
            // An out-of-stock article is CRITICAL. Otherwise it is WARNING at 3 days of stock or
            // fewer, so 2.5 gives WARNING while 3.1 gives INFO, as does a null day count.
            NotificationSeverity severity =
                    out ? NotificationSeverity.CRITICAL
                            : suggestion.daysOfStockLeft() != null
                            && suggestion.daysOfStockLeft().compareTo(BigDecimal.valueOf(3)) <= 0
                            ? NotificationSeverity.WARNING : NotificationSeverity.INFO;

            String onShelf = plain(suggestion.stock()) + (suggestion.unit() == null ? "" : " " + suggestion.unit());
            // A null day count leaves the parenthetical off the title.
            String days = suggestion.daysOfStockLeft() == null ? null
                    : plain(suggestion.daysOfStockLeft()) + " дни";

            String title = out
                    ? suggestion.articleName() + " - свърши"
                    : suggestion.articleName() + " - остават " + onShelf
                    + (days == null ? "" : " (за около " + days + ")");
            // The daily sales rate is quoted only when it is positive. A null or zero rate gets
            // the fallback sentence instead.
            String details = "Минимум " + plain(suggestion.minQuantity())
                    + ", поръчай около " + plain(suggestion.suggestedQuantity())
                    + (suggestion.unit() == null ? "" : " " + suggestion.unit())
                    + (suggestion.dailySales() != null && suggestion.dailySales().signum() > 0
                    ? ". Продава се по " + plain(suggestion.dailySales()) + " на ден."
                    : ". Почти не се продава.");

            // An article-level finding, so it has no reference, amount or due date.
            findings.add(new Finding(type, severity,
                    (out ? "OUT_OF_STOCK:" : "LOW_STOCK:") + suggestion.articleId(),
                    title, details, suggestion.articleId(), suggestion.articleName(),
                    null, null, suggestion.stock(), suggestion.unit(), null, null));
        }
        return findings;
    }

    /**
     * Waiting orders past their expected date plus the grace period, or, without
     * an expected date, waiting since sending for the configured number of days.
     */
    public List<Finding> backorders(List<PurchaseClient.PurchaseOrderView> orders, LocalDate today)
    {
        List<Finding> findings = new ArrayList<>();
        if (!settings.isBackorderEnabled())
        {
            return findings;
        }
        for (PurchaseClient.PurchaseOrderView order : orders)
        {
            // Only SENT or PARTIALLY_RECEIVED orders that have lines are considered.
            if (!waiting(order.status()) || order.lines() == null)
            {
                continue;
            }
            long daysLate;
            LocalDate reference = order.expectedDate();
            if (reference != null)
            {
                // Counts whole calendar days past the expected date, and the result is negative
                // for future dates. For example, with an expected date of the 10th and today the
                // 14th, daysLate is 4: a grace of 3 reports the order, while a grace of 4 skips
                // it.
                daysLate = today.toEpochDay() - reference.toEpochDay();
                if (daysLate <= settings.getBackorderGraceDays())
                {
                    continue;
                }
            }
            else
            {
                /* No date was agreed; fall back to how long it has been waiting. */
                LocalDate sent = order.sentAt() == null ? null
                        : order.sentAt().atZone(SOFIA).toLocalDate();
                // With neither an expected date nor a sent time there is nothing to measure from,
                // so the order is skipped.
                if (sent == null)
                {
                    continue;
                }
                daysLate = today.toEpochDay() - sent.toEpochDay();
                // Here daysLate counts the days since sending, and reaching the limit is enough.
                // With a limit of 14, an order that has waited exactly 14 days is reported.
                if (daysLate < settings.getBackorderDaysWithoutDate())
                {
                    continue;
                }
            }

            // Sums outstanding quantity times the unit price excluding VAT. Lines without a price
            // add nothing to the sum.
            BigDecimal reserved = BigDecimal.ZERO;
            List<String> missing = new ArrayList<>();
            for (PurchaseClient.PurchaseOrderView.Line line : order.lines())
            {
                BigDecimal outstanding = outstanding(line);
                // Lines that are fully delivered, or that report no outstanding quantity, are
                // skipped.
                if (outstanding.signum() <= 0)
                {
                    continue;
                }
                missing.add(line.articleName() + " " + plain(outstanding)
                        + (line.unit() == null ? "" : " " + line.unit()));
                if (line.unitPriceExclVat() != null)
                {
                    reserved = reserved.add(outstanding.multiply(line.unitPriceExclVat()));
                }
            }
            // A late order with nothing outstanding produces no finding.
            if (missing.isEmpty())
            {
                continue;
            }

            // Names at most three lines. With five missing lines, the first three are listed
            // followed by a count of 2.
            String list = missing.size() <= 3
                    ? String.join(", ", missing)
                    : String.join(", ", missing.subList(0, 3)) + " и още " + (missing.size() - 3);

            // The severity is CRITICAL at 7 or more days late and WARNING otherwise. The amount is
            // rounded to cents, or null when the sum is zero. The due date is the expected date,
            // which is null in the sent-date case.
            findings.add(new Finding(
                    NotificationType.BACKORDER,
                    daysLate >= 7 ? NotificationSeverity.CRITICAL : NotificationSeverity.WARNING,
                    "BACKORDER:" + order.id(),
                    "Поръчка " + order.orderNumber() + " към " + order.supplierName()
                            + " закъснява с " + daysLate + (daysLate == 1 ? " ден" : " дни"),
                    "Не са доставени: " + list
                            + ". Обади се на доставчика или отбележи поръчката като приключена.",
                    null, null, order.id(), "Поръчка " + order.orderNumber(),
                    null, null, reserved.signum() > 0 ? reserved.setScale(2, RoundingMode.HALF_UP) : null,
                    reference));
        }
        return findings;
    }

    /** Articles with goods already on their way. */
    public static Set<UUID> articlesOnOrder(List<PurchaseClient.PurchaseOrderView> orders)
    {
        Set<UUID> ids = new HashSet<>();
        for (PurchaseClient.PurchaseOrderView order : orders)
        {
            // Uses the same waiting filter as backorders, so both rules agree on which orders
            // count.
            if (order.lines() == null || !waiting(order.status()))
            {
                continue;
            }
            for (PurchaseClient.PurchaseOrderView.Line line : order.lines())
            {
                // Lines with a null article id cannot be matched against suggestions and are
                // ignored.
                if (outstanding(line).signum() > 0 && line.articleId() != null)
                {
                    ids.add(line.articleId());
                }
            }
        }
        return ids;
    }

    private static boolean waiting(String status)
    {
        // Exact, case-sensitive matches against these two status strings.
        return "SENT".equals(status) || "PARTIALLY_RECEIVED".equals(status);
    }

    private static BigDecimal outstanding(PurchaseClient.PurchaseOrderView.Line line)
    {
        // An explicit outstanding quantity is returned as given.
        if (line.outstandingQuantity() != null)
        {
            return line.outstandingQuantity();
        }
        BigDecimal ordered = line.orderedQuantity() == null ? BigDecimal.ZERO : line.orderedQuantity();
        BigDecimal received = line.receivedQuantity() == null ? BigDecimal.ZERO : line.receivedQuantity();
        // Falls back to ordered minus received, floored at zero, with nulls treated as zero. For
        // example, 10 ordered and 12 received gives 0.
        return ordered.subtract(received).max(BigDecimal.ZERO);
    }

    private static String daysLeftText(long daysLeft)
    {
        // Picks the phrase for expiring today, a single day, or a plural count.
        if (daysLeft == 0)
        {
            return "срокът изтича днес";
        }
        if (daysLeft == 1)
        {
            return "остава 1 ден";
        }
        return "остават " + daysLeft + " дни";
    }

    /** Strips trailing zeros so "5,000" reads as "5". */
    /* package */ static String plain(BigDecimal value)
    {
        if (value == null)
        {
            return "0";
        }
        BigDecimal clean = value.stripTrailingZeros();
        // stripTrailingZeros turns 100 into 1E+2 with scale -2, and setScale(0) brings it back to
        // scale 0.
        if (clean.scale() < 0)
        {
            clean = clean.setScale(0);
        }
        // Uses a decimal comma, so 2.50 becomes "2,5".
        return clean.toPlainString().replace('.', ',');
    }
}
