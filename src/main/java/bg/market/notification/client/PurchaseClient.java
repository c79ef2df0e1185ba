/*
 * An OpenFeign client for the service registered as purchase-service, with a single GET call that
 * returns orders. Each order is mapped into PurchaseOrderView, with its lines nested inside it.
 */
package bg.market.notification.client;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Read-only view of the purchase orders in the purchase service.
 */
@FeignClient(name = "purchase-service")
public interface PurchaseClient {

    /**
     * Sent as the query parameter openOnly=true or openOnly=false; the purchase service decides
     * which orders count as open.
     */
    @GetMapping("/api/purchase-orders")
    List<PurchaseOrderView> orders(@RequestParam("openOnly") boolean openOnly);

    /**
     * status is a plain String, so whatever value the purchase service sends is kept as it is.
     */
    record PurchaseOrderView(UUID id, String orderNumber, UUID supplierId, String supplierName,
                             String status, LocalDate expectedDate, Instant sentAt, Instant createdAt,
                             List<PurchaseOrderView.Line> lines) {
        /**
         * The three quantities arrive as separate fields, and nothing here derives outstanding
         * from ordered minus received.
         */
        public record Line(UUID id, UUID articleId, String articleName, String unit,
                           BigDecimal orderedQuantity, BigDecimal receivedQuantity,
                           BigDecimal outstandingQuantity, BigDecimal unitPriceExclVat) { }
    }
}
