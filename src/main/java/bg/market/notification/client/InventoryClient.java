/*
 * A declarative OpenFeign client for the service registered as inventory-service, with two GET
 * calls and no state of its own. Spring builds the implementation, and each JSON response is
 * mapped into a list of the nested records.
 */
package bg.market.notification.client;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Read-only view of the inventory service: expiry alerts and reorder
 * suggestions.
 */
@FeignClient(name = "inventory-service")
public interface InventoryClient {

    /**
     * The days argument is sent as a query parameter: days=7 requests
     * /api/inventory/alerts/expiring?days=7. The inventory service decides how that window is
     * applied.
     */
    @GetMapping("/api/inventory/alerts/expiring")
    List<ExpiringBatch> expiring(@RequestParam("days") int days);

    /**
     * Takes no arguments, so the inventory service alone decides which articles are suggested.
     */
    @GetMapping("/api/inventory/reorder-suggestions")
    List<ReorderSuggestion> reorderSuggestions();

    /**
     * JSON fields bind to components by name. daysLeft and expired are primitives, so an absent
     * field reads as 0 or false, never null.
     */
    record ExpiringBatch(UUID batchId, String batchNumber, UUID articleId, String articleName,
                         String unit, LocalDate expiryDate, long daysLeft, boolean expired,
                         BigDecimal remainingQuantity, BigDecimal valueAtCost) { }

    record ReorderSuggestion(UUID articleId, String articleName, String unit, BigDecimal stock,
                             BigDecimal minQuantity, BigDecimal suggestedQuantity,
                             BigDecimal dailySales, BigDecimal daysOfStockLeft,
                             UUID lastSupplierId) { }
}
