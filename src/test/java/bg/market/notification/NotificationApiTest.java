/*
 * Tests the notification API end to end against a PostgreSQL test database. MockMvc requests carry
 * tokens signed with the shared secret, and both Feign clients point at one FakeNeighbour. Results
 * are checked through the repositories, the service and plain JDBC. Each test starts with empty
 * tables and a reset fake, and most then load exampleData and scan, so their counts come from its
 * four findings. Setup goes through the service directly, and the behaviour under test goes
 * through HTTP.
 */
package bg.market.notification;

import static bg.market.notification.domain.NotificationStatus.GONE;
import static bg.market.notification.domain.NotificationStatus.OPEN;
import static bg.market.notification.domain.NotificationType.BACKORDER;
import static bg.market.notification.domain.NotificationType.EXPIRED;
import static bg.market.notification.domain.NotificationType.EXPIRING;
import static bg.market.notification.domain.NotificationType.OUT_OF_STOCK;
import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.startsWith;
import static org.springframework.http.HttpHeaders.AUTHORIZATION;
import static org.springframework.http.MediaType.APPLICATION_JSON;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import bg.market.notification.domain.Notification;
import bg.market.notification.domain.NotificationSettings;
import bg.market.notification.domain.NotificationType;
import bg.market.notification.dto.NotificationDtos;
import bg.market.notification.repository.NotificationRepository;
import bg.market.notification.repository.NotificationSettingsRepository;
import bg.market.notification.service.NotificationScheduler;
import bg.market.notification.service.NotificationService;
import bg.market.replication.StartGate;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.crypto.SecretKey;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

/** The jobs through the whole application, against the test database and a fake neighbour on loopback. */
@SpringBootTest(properties = "spring.datasource.url=jdbc:postgresql://${DB_HOST:localhost}:${DB_PORT:5432}/notifications_test")
@AutoConfigureMockMvc
class NotificationApiTest {

    /**
     * These are the paths the fake answers. A full scan is expected to call each of them once.
     */
    static final String EXPIRING_PATH = "/api/inventory/alerts/expiring";
    static final String REORDER_PATH = "/api/inventory/reorder-suggestions";
    static final String ORDERS_PATH = "/api/purchase-orders";
    /**
     * Expected dates and the expected snooze instant are computed in Europe/Sofia, the zone these
     * tests assume the service counts days in.
     */
    static final ZoneId SOFIA = ZoneId.of("Europe/Sofia");
    /**
     * Fixed for the whole class, so the bread order line and the bread reorder suggestion name the
     * same article.
     */
    static final UUID MILK = UUID.randomUUID();
    static final UUID BREAD = UUID.randomUUID();
    /**
     * Static, so the server is running and its URL is known before the Spring context resolves the
     * properties below. One server stands in for both clients, which it tells apart by path.
     */
    static final FakeNeighbour neighbour = new FakeNeighbour();

    @DynamicPropertySource
    static void neighbours(DynamicPropertyRegistry registry) {
        // Both services resolve to the same fake. Only the request path decides the answer.
        registry.add("spring.cloud.openfeign.client.config.inventory-service.url", neighbour::url);
        registry.add("spring.cloud.openfeign.client.config.purchase-service.url", neighbour::url);
    }

    @Autowired
    MockMvc mvc;
    @Autowired
    NotificationRepository notifications;
    @Autowired
    NotificationSettingsRepository settings;
    @Autowired
    NotificationService service;
    @Autowired
    StartGate startGate;
    @Autowired
    JdbcTemplate jdbc;

    /**
     * Rows left from an earlier test would shift every count, and a leftover answer such as "503"
     * would break the next scan.
     */
    @BeforeEach
    void clean() {
        notifications.deleteAll();
        settings.deleteAll();
        neighbour.reset();
    }

    @Test
    void scanTurnsWhatTheNeighboursReportIntoNotifications() throws Exception {
        exampleData();
        // Bread is on order, so only the milk counts as out of stock.
        mvc.perform(post("/api/notifications/scan").header(AUTHORIZATION, token("WAREHOUSE", "Иван Иванов")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.found").value(4))
                .andExpect(jsonPath("$.created").value(4))
                .andExpect(jsonPath("$.error").isEmpty());
        // Three calls (orders, expiring batches and reorder suggestions), each carrying a valid
        // WAREHOUSE service token.
        assertThat(neighbour.calls).hasValue(3);
        assertThat(neighbour.badTokens).hasValue(0);
        // The four findings are: the batch a day past expiry; the batch with two days left; milk,
        // with stock 0 and no order; and bread, whose order was expected three days ago with 40
        // still outstanding.
        assertThat(notifications.findAll()).extracting(Notification::getType)
                .containsExactlyInAnyOrder(EXPIRED, EXPIRING, OUT_OF_STOCK, BACKORDER);
    }

    @Test
    void listShowsVisibleRowsMostUrgentFirstAndAllAddsHandledOnes() throws Exception {
        exampleData();
        service.scan();
        // A null request marks the row done without a note.
        service.done(idOf(EXPIRING), null, "Иван Иванов");
        // Three rows stay visible, and CRITICAL first shows the most urgent row sorts to the top.
        // Adding all=true brings back the handled EXPIRING row as the fourth.
        mvc.perform(get("/api/notifications").header(AUTHORIZATION, token("WAREHOUSE", "Иван Иванов")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.length()").value(3))
                .andExpect(jsonPath("$[0].severity").value("CRITICAL"));
        mvc.perform(get("/api/notifications?all=true").header(AUTHORIZATION, token("WAREHOUSE", "Иван Иванов")))
                .andExpect(jsonPath("$.length()").value(4))
                .andExpect(jsonPath("$[?(@.status == 'DONE')].type").value("EXPIRING"));
    }

    @Test
    void summaryCountsVisibleRowsByTypeAndUrgency() throws Exception {
        exampleData();
        service.scan();
        // An ADMIN may read the summary too. Urgent counts 2 of the 4 visible rows, and the one
        // EXPIRED row is among them.
        mvc.perform(get("/api/notifications/summary").header(AUTHORIZATION, token("ADMIN", "Мария Петрова")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.total").value(4))
                .andExpect(jsonPath("$.urgent").value(2))
                .andExpect(jsonPath("$.byType.length()").value(4))
                .andExpect(jsonPath("$.byType[?(@.type == 'EXPIRED')].urgent").value(1))
                .andExpect(jsonPath("$.lastScanAt").isNotEmpty());
    }

    @Test
    void snoozeHidesTheRowUntilTheDayGiven() throws Exception {
        exampleData();
        service.scan();
        UUID id = idOf(EXPIRING);
        // Worked example: if today is 10 March in Sofia, two days gives midnight on 12 March Sofia
        // time, which is 11 March 22:00 UTC in winter. snoozedUntil must equal that instant's ISO
        // text.
        Instant until = LocalDate.now(SOFIA).plusDays(2).atStartOfDay(SOFIA).toInstant();
        mvc.perform(post("/api/notifications/{id}/snooze", id).header(AUTHORIZATION, token("WAREHOUSE", "Иван Иванов"))
                        .contentType(APPLICATION_JSON).content("{\"days\":2,\"note\":\"в петък\"}"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.status").value("SNOOZED"))
                .andExpect(jsonPath("$.snoozedUntil").value(until.toString()))
                .andExpect(jsonPath("$.handledBy").value("Иван Иванов"));
        // A snoozed row leaves the default list straight away.
        assertThat(service.list(false)).extracting(NotificationDtos.Response::id).doesNotContain(id);
    }

    @Test
    void doneClosesTheRowWithTheCallersNameAndNote() throws Exception {
        exampleData();
        service.scan();
        mvc.perform(post("/api/notifications/{id}/done", idOf(EXPIRED)).header(AUTHORIZATION, token("WAREHOUSE", "Иван Иванов"))
                        .contentType(APPLICATION_JSON).content("{\"note\":\"бракувано\"}"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.status").value("DONE"))
                .andExpect(jsonPath("$.handledBy").value("Иван Иванов"))
                .andExpect(jsonPath("$.handledNote").value("бракувано"));
        // The body is optional, so done with no content still succeeds, and an ADMIN may handle
        // rows as well.
        mvc.perform(post("/api/notifications/{id}/done", idOf(EXPIRING)).header(AUTHORIZATION, token("ADMIN", "Мария Петрова")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.status").value("DONE"));
        // Four rows minus the two now done.
        assertThat(service.list(false)).hasSize(2);
    }

    @Test
    void reopenMakesAHandledRowOpenAgain() throws Exception {
        exampleData();
        service.scan();
        UUID id = idOf(BACKORDER);
        // The row is handled with a note first, so that reopen has a name and a note to clear.
        service.done(id, new NotificationDtos.HandleRequest("обадих се"), "Иван Иванов");
        mvc.perform(post("/api/notifications/{id}/reopen", id).header(AUTHORIZATION, token("WAREHOUSE", "Иван Иванов")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.status").value("OPEN"))
                .andExpect(jsonPath("$.handledBy").isEmpty())
                .andExpect(jsonPath("$.handledNote").isEmpty());
        assertThat(service.list(false)).extracting(NotificationDtos.Response::id).contains(id);
    }

    @Test
    void settingsAreMadeWithTheDefaultsOnTheFirstRead() throws Exception {
        mvc.perform(get("/api/notifications/settings").header(AUTHORIZATION, token("WAREHOUSE", "Иван Иванов")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.expiryDays").value(7))
                .andExpect(jsonPath("$.expiryCriticalDays").value(2))
                .andExpect(jsonPath("$.scanMinutes").value(10))
                .andExpect(jsonPath("$.lowStockEnabled").value(true));
        // The first GET stores the defaults under the fixed ID rather than only returning them.
        assertThat(settings.existsById(NotificationSettings.ID)).isTrue();
    }

    @Test
    void anAdminChangesOnlyTheSettingsSentAndAWarehouseUserNone() throws Exception {
        // Only expiryDays is sent, and the other values must keep their defaults, so a field left
        // out means unchanged.
        mvc.perform(put("/api/notifications/settings").header(AUTHORIZATION, token("ADMIN", "Мария Петрова"))
                        .contentType(APPLICATION_JSON).content("{\"expiryDays\":3}"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.expiryDays").value(3))
                .andExpect(jsonPath("$.expiryCriticalDays").value(2))
                .andExpect(jsonPath("$.scanMinutes").value(10))
                .andExpect(jsonPath("$.updatedBy").value("Мария Петрова"));
        // A WAREHOUSE user may read the settings but not change them. The request is refused with
        // 403, and the assertion below checks the value is still 3.
        mvc.perform(put("/api/notifications/settings").header(AUTHORIZATION, token("WAREHOUSE", "Иван Иванов"))
                        .contentType(APPLICATION_JSON).content("{\"expiryDays\":5}"))
                .andExpect(status().isForbidden());
        assertThat(service.settings().getExpiryDays()).isEqualTo(3);
    }

    @Test
    void theTimerScansOnlyOnceTheStartGateIsOpen() {
        // A freshly built StartGate is never opened, so its tick does not scan. The context's gate
        // is opened by ReplicationAutoConfiguration on ApplicationReadyEvent, so the second tick
        // scans and makes three calls.
        new NotificationScheduler(service, new StartGate()).tick();
        assertThat(neighbour.calls).hasValue(0);
        new NotificationScheduler(service, startGate).tick();
        assertThat(neighbour.calls).hasValue(3);
    }

    @Test
    void callersWithoutAValidWarehouseOrAdminTokenAreRefused() throws Exception {
        // Without any token, the request is refused with 403 rather than 401.
        mvc.perform(get("/api/notifications")).andExpect(status().isForbidden());
        // hmacShaKeyFor needs at least 32 bytes, which is why this other secret is that long.
        SecretKey otherKey = Keys.hmacShaKeyFor("another-secret-of-at-least-thirty-two-bytes!".getBytes(StandardCharsets.UTF_8));
        // Four tokens are refused: two roles other than WAREHOUSE and ADMIN, an ADMIN token that
        // expired a minute ago, and an ADMIN token signed with another key.
        for (String refused : List.of(token("CASHIER", "Петя"), token("GUEST", "Гост"),
                token("ADMIN", "Мария Петрова", Instant.now().minusSeconds(60), FakeNeighbour.KEY),
                token("ADMIN", "Мария Петрова", Instant.now().plusSeconds(300), otherKey))) {
            mvc.perform(get("/api/notifications").header(AUTHORIZATION, refused)).andExpect(status().isForbidden());
        }
    }

    @Test
    void theServicesMessagesReachTheCaller() throws Exception {
        exampleData();
        service.scan();
        String warehouse = token("WAREHOUSE", "Иван Иванов");
        // A past date gets past validation but is refused with the service's own message, so the
        // detail carries no field prefix.
        mvc.perform(post("/api/notifications/{id}/snooze", idOf(EXPIRING)).header(AUTHORIZATION, warehouse)
                        .contentType(APPLICATION_JSON).content("{\"until\":\"2020-01-01\"}"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.detail").value("Датата за отлагане трябва да е в бъдещето."));
        // An unknown id gives 404, with the service's message as the detail.
        mvc.perform(post("/api/notifications/{id}/snooze", UUID.randomUUID()).header(AUTHORIZATION, warehouse)
                        .contentType(APPLICATION_JSON).content("{\"days\":1}"))
                .andExpect(status().isNotFound())
                .andExpect(jsonPath("$.detail").value("Няма такова известие."));
        // 100 days fails bean validation, so the detail starts with the field name.
        mvc.perform(post("/api/notifications/{id}/snooze", idOf(EXPIRING)).header(AUTHORIZATION, warehouse)
                        .contentType(APPLICATION_JSON).content("{\"days\":100}"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.detail").value(startsWith("days:")));
        mvc.perform(put("/api/notifications/settings").header(AUTHORIZATION, token("ADMIN", "Мария Петрова"))
                        .contentType(APPLICATION_JSON).content("{\"scanMinutes\":0}"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.detail").value(startsWith("scanMinutes:")));

        // A row written by a newer version, of a type this build does not know, is only shown.
        UUID newer = UUID.randomUUID();
        // Written with plain JDBC because the entity cannot hold a type this build does not know.
        jdbc.update("insert into notifications (id, type, severity, status, notification_key, title, first_seen_at,"
                + " last_seen_at, resolved_round) values (?, 'PRICE_DROP', 'INFO', 'OPEN', 'PRICE_DROP:1', 'Нов вид',"
                + " now(), now(), 0)", newer);
        // Handling that row gives 409, and the query below shows its stored type is left as it
        // was.
        mvc.perform(post("/api/notifications/{id}/done", newer).header(AUTHORIZATION, warehouse))
                .andExpect(status().isConflict())
                .andExpect(jsonPath("$.detail").value("Известието е от по-нова версия на програмата - тук само се гледа."));
        assertThat(jdbc.queryForObject("select type from notifications where id = ?", String.class, newer))
                .isEqualTo("PRICE_DROP");
    }

    @Test
    void rowsNoLongerFoundOrOfARuleSwitchedOffAreGoneAfterTheNextScan() {
        // The scan's instant and the stored one round apart for about half of all instants: try several.
        for (int round = 0; round < 5; round++) {
            // A new batch id each round, so every round adds a fresh EXPIRING row. The orders path
            // answers "[]", so milk counts as out of stock rather than on order.
            neighbour.answers.put(EXPIRING_PATH, "[" + batch(UUID.randomUUID(), 2) + "]");
            neighbour.answers.put(REORDER_PATH, "[" + suggestion(MILK, 0) + "]");
            service.scan();
            // With the path removed, the fake answers "[]" and the batch is no longer found. With
            // low stock switched off, the milk row belongs to a rule that is off.
            neighbour.answers.remove(EXPIRING_PATH);
            service.updateSettings(lowStockEnabled(false), "Мария Петрова");
            service.scan();
            // Every row from every round so far must be GONE.
            assertThat(notifications.findAll()).extracting(Notification::getStatus).containsOnly(GONE);
            // Switched back on so that the next round finds milk again.
            service.updateSettings(lowStockEnabled(true), "Мария Петрова");
        }
    }

    @Test
    void aFailingNeighbourIsReportedAndTheRowsStay() throws Exception {
        // The first scan leaves two OPEN rows: EXPIRING and OUT_OF_STOCK.
        neighbour.answers.put(EXPIRING_PATH, "[" + batch(UUID.randomUUID(), 2) + "]");
        neighbour.answers.put(REORDER_PATH, "[" + suggestion(MILK, 0) + "]");
        service.scan();
        // The stock step fails after the expiry step: what was found is merged, the stock rows stay.
        neighbour.answers.put(REORDER_PATH, "503");
        NotificationDtos.ScanResult partial = service.scan();
        // The one finding is the expiring batch, which was found before the stock step failed.
        assertThat(partial.found()).isEqualTo(1);
        assertThat(partial.error()).startsWith("Проверката не мина докрай");
        // The first call fails: nothing is found and nothing is touched.
        neighbour.answers.put(ORDERS_PATH, "503");
        assertThat(service.scan().found()).isZero();
        // After two failed scans, both rows from the first scan are still OPEN. A failed step
        // marks none of them GONE.
        assertThat(notifications.findAll()).extracting(Notification::getStatus).containsOnly(OPEN).hasSize(2);
        // The summary keeps the last scan's error for the caller.
        mvc.perform(get("/api/notifications/summary").header(AUTHORIZATION, token("WAREHOUSE", "Иван Иванов")))
                .andExpect(jsonPath("$.lastScanError").value(startsWith("Проверката не мина докрай")));
    }

    /** An expired and an expiring batch, milk out of stock, bread out of stock but on a late order. */
    private void exampleData() {
        // -1 days gives an expired batch and 2 days an expiring one. Milk and bread both have
        // stock 0.
        neighbour.answers.put(EXPIRING_PATH, "[" + batch(UUID.randomUUID(), -1) + "," + batch(UUID.randomUUID(), 2) + "]");
        neighbour.answers.put(REORDER_PATH, "[" + suggestion(MILK, 0) + "," + suggestion(BREAD, 0) + "]");
        // The bread order is SENT and was expected three days ago, with all 40 ordered still
        // outstanding.
        neighbour.answers.put(ORDERS_PATH, """
                [{"id":"%s","orderNumber":"PO-7","supplierId":"%s","supplierName":"Пекарна","status":"SENT",
                  "expectedDate":"%s","lines":[{"id":"%s","articleId":"%s","articleName":"Хляб","unit":"бр",
                  "orderedQuantity":40,"receivedQuantity":0,"outstandingQuantity":40,"unitPriceExclVat":1.10}]}]
                """.formatted(UUID.randomUUID(), UUID.randomUUID(), LocalDate.now(SOFIA).minusDays(3),
                UUID.randomUUID(), BREAD));
    }

    /**
     * daysLeft sets the expiry date, the batch number and the expired flag, which is true only
     * below zero. Every batch is of MILK.
     */
    private static String batch(UUID id, int daysLeft) {
        return """
                {"batchId":"%s","batchNumber":"B-%d","articleId":"%s","articleName":"Кисело мляко","unit":"бр",
                 "expiryDate":"%s","daysLeft":%d,"expired":%b,"remainingQuantity":4,"valueAtCost":3.80}
                """.formatted(id, daysLeft, MILK, LocalDate.now(SOFIA).plusDays(daysLeft), daysLeft, daysLeft < 0);
    }

    /**
     * The stock given is set against a minimum of 10.
     */
    private static String suggestion(UUID article, int stock) {
        return """
                {"articleId":"%s","articleName":"Стока","unit":"бр","stock":%d,"minQuantity":10,
                 "suggestedQuantity":20,"dailySales":5,"daysOfStockLeft":0}
                """.formatted(article, stock);
    }

    private static NotificationDtos.SettingsRequest lowStockEnabled(boolean enabled) {
        // Only the low-stock switch is set. The nulls leave every other setting as it is, as the
        // admin settings test shows.
        return new NotificationDtos.SettingsRequest(null, null, null, enabled, null, null, null, null);
    }

    private UUID idOf(NotificationType type) {
        // Throws NoSuchElementException, and so fails the test, when no row of that type exists.
        return notifications.findAll().stream().filter(n -> n.getType() == type).findFirst().orElseThrow().getId();
    }

    static String token(String role, String fullName) {
        // Valid for five minutes and signed with the shared secret, the same one the filter uses
        // by default.
        return token(role, fullName, Instant.now().plusSeconds(300), FakeNeighbour.KEY);
    }

    static String token(String role, String fullName, Instant expires, SecretKey key) {
        // A random subject makes every token a new user. The username is always "user", and only
        // the role and full name vary.
        return "Bearer " + Jwts.builder().subject(UUID.randomUUID().toString()).claim("username", "user")
                .claim("fullName", fullName).claim("role", role).expiration(Date.from(expires))
                .signWith(key).compact();
    }
}
