/*
 * Gathers alerts from the inventory and purchase clients through NotificationRules, reconciles
 * them with stored Notification rows, and serves listing, summary, per-row handling and settings
 * updates. scan() reads the settings, fetches orders only when a rule needs them, collects
 * findings rule by rule, and hands them to merge. merge keys each finding by a UUID derived from
 * its key string, so repeated scans land on the same row. A row is created, refreshed, reopened
 * from GONE, or marked GONE when its category was checked and nothing matched it. lastScanAt and
 * lastScanError are written by scan() and read by summary(); rows with any UNKNOWN enum are
 * skipped by merge and refused by the handling methods.
 */
package bg.market.notification.service;

import bg.market.notification.client.InventoryClient;
import bg.market.notification.client.PurchaseClient;
import bg.market.notification.domain.Notification;
import bg.market.notification.domain.NotificationSettings;
import bg.market.notification.domain.NotificationSeverity;
import bg.market.notification.domain.NotificationStatus;
import bg.market.notification.domain.NotificationType;
import bg.market.notification.dto.NotificationDtos;
import bg.market.notification.repository.NotificationRepository;
import bg.market.notification.repository.NotificationSettingsRepository;
import bg.market.replication.SentFields;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Събира напомнянията от другите услуги по три правила: изтичащи срокове, стока
 * за поръчване и закъснели доставки. Ако някоя услуга откаже, пази намереното
 * дотук и отбелязва, че проверката е непълна.
 */
@Service
public class NotificationService {

    private static final Logger log = LoggerFactory.getLogger(NotificationService.class);
    /**
     * "Today" for backorder dates and for snooze limits is taken from this zone, so the calendar
     * day is Sofia's and not the server's.
     */
    private static final ZoneId SOFIA = ZoneId.of("Europe/Sofia");

    private final NotificationRepository notifications;
    private final NotificationSettingsRepository settingsRepository;
    private final InventoryClient inventory;
    private final PurchaseClient purchases;

    /** Време и грешка от последната проверка. */
    private volatile Instant lastScanAt;
    /**
     * Both fields are volatile so that summary() sees the latest values written by scan(). They
     * are assigned only at the end of scan(), after merge has already read the previous
     * lastScanAt.
     */
    private volatile String lastScanError;

    public NotificationService(NotificationRepository notifications,
                               NotificationSettingsRepository settingsRepository,
                               InventoryClient inventory, PurchaseClient purchases) {
        this.notifications = notifications;
        this.settingsRepository = settingsRepository;
        this.inventory = inventory;
        this.purchases = purchases;
    }

    /**
     * Прилага правилата и слива намереното със записите в базата.
     */
    @Transactional
    public NotificationDtos.ScanResult scan() {
        // The same truncated instant is stamped on every row touched in this run and kept as
        // lastScanAt, so the isAfter check in merge compares values of equal precision.
        Instant now = Instant.now().truncatedTo(ChronoUnit.MICROS);
        NotificationSettings settings = settings();
        NotificationRules rules = new NotificationRules(settings);

        List<Finding> findings = new ArrayList<>();
        // Holds the categories whose rule step was reached without an exception; merge retires
        // rows only of these types.
        Set<NotificationType> looked = EnumSet.noneOf(NotificationType.class);
        String error = null;
        try {
            // Поръчките трябват само за закъснелите доставки и за стоката за поръчване.
            List<PurchaseClient.PurchaseOrderView> orders =
                    (settings.isBackorderEnabled() || settings.isLowStockEnabled())
                            ? purchases.orders(true) : List.of();
            // When both backorder and low-stock rules are off, orders is empty and so is onOrder.
            Set<UUID> onOrder = NotificationRules.articlesOnOrder(orders);

            if (settings.isExpiryEnabled()) {
                findings.addAll(rules.shelfLife(inventory.expiring(settings.getExpiryDays())));
            }
            // Added even when the expiry rule is disabled, so rows left over from that category
            // become eligible for GONE in merge.
            looked.addAll(NotificationRules.SHELF_LIFE);

            if (settings.isLowStockEnabled()) {
                findings.addAll(rules.lowStock(inventory.reorderSuggestions(), onOrder));
            }
            // Same as above: a disabled low-stock rule still lets its old rows be retired.
            looked.addAll(NotificationRules.STOCK);

            // Called regardless of the backorder setting; it receives an empty order list only
            // when both order-dependent rules are off.
            findings.addAll(rules.backorders(orders, LocalDate.now(SOFIA)));
            looked.addAll(NotificationRules.BACKORDERS);
        } catch (RuntimeException e) {
            // Keeps the findings gathered before the failure. Example: if reorderSuggestions()
            // throws, shelf-life findings stay and looked holds only SHELF_LIFE, so merge retires
            // rows of that category alone.
            error = "Проверката не мина докрай: " + rootMessage(e);
            log.warn("notification scan failed: {}", e.toString());
        }
        // Ако заради грешка нищо не е намерено, записите не се пипат,
        // иначе всички биха изчезнали.
        if (error != null && findings.isEmpty()) {
            // Reached when, for example, the very first call fails. merge is skipped, no row
            // changes status, and all counts are zero.
            lastScanAt = now;
            lastScanError = error;
            return new NotificationDtos.ScanResult(0, 0, 0, 0, now, error);
        }

        // merge gets the old lastScanAt, because the field is overwritten only after merge
        // returns.
        NotificationDtos.ScanResult result =
                merge(findings, looked, lastScanAt, now, error);
        lastScanAt = now;
        lastScanError = error;
        return result;
    }

    private NotificationDtos.ScanResult merge(List<Finding> findings,
                                              Set<NotificationType> looked,
                                              Instant previousScan,
                                              Instant now, String error) {
        // Insertion order follows the findings. A duplicate key collapses to one entry, with the
        // later finding winning.
        Map<UUID, Finding> byId = new LinkedHashMap<>();
        for (Finding finding : findings) {
            byId.put(idFor(finding.key()), finding);
        }
        Map<UUID, Notification> existing = new HashMap<>();
        // Rows in any other status, such as UNKNOWN, are not loaded here. The existsById check
        // below keeps them from being overwritten.
        for (Notification n : notifications.findByStatusIn(List.of(
                NotificationStatus.OPEN, NotificationStatus.SNOOZED,
                NotificationStatus.DONE, NotificationStatus.GONE))) {
            existing.put(n.getId(), n);
        }

        int created = 0;
        int updated = 0;
        for (Map.Entry<UUID, Finding> entry : byId.entrySet()) {
            Notification row = existing.get(entry.getKey());
            Finding finding = entry.getValue();
            if (row == null) {
                // Запис с този ключ вече съществува, но не е сред прочетените.
                if (notifications.existsById(entry.getKey())) {
                    continue;
                }
                notifications.save(newRow(entry.getKey(), finding, now));
                created++;
                continue;
            }
            // Rows of unknown type, severity or status are left exactly as stored and are not
            // counted.
            if (newer(row)) {
                continue;
            }
            if (row.getStatus() == NotificationStatus.GONE) {
                // Проблемът се е появил отново - започва нов кръг.
                row.setStatus(NotificationStatus.OPEN);
                // Each return after GONE starts a new round, for example 0 to 1. firstSeenAt and
                // the handling fields are reset so that the round starts fresh.
                row.setResolvedRound(row.getResolvedRound() + 1);
                row.setFirstSeenAt(now);
                row.setHandledBy(null);
                row.setHandledAt(null);
                row.setHandledNote(null);
            }
            // A DONE or SNOOZED row keeps its status when its problem is still found; only its
            // data and lastSeenAt are refreshed.
            apply(row, finding);
            row.setLastSeenAt(now);
            notifications.save(row);
            updated++;
        }

        // Изчезнало е само ако категорията му е проверена сега и правилото
        // пише такъв ключ.
        int gone = 0;
        // The lastSeenAt test protects rows touched since the previous scan. Example: the previous
        // scan ran at 10:00 and a row was last seen at 10:03; a scan at 10:05 that misses it
        // leaves it unchanged. A row last seen at 09:58 would be marked GONE.
        for (Notification row : existing.values()) {
            if (!byId.containsKey(row.getId())
                    && row.getStatus() != NotificationStatus.GONE
                    && row.getType() != null
                    && row.getType().scanned()
                    && !newer(row)
                    && looked.contains(row.getType())
                    && NotificationRules.writes(row.getType(), row.getNotificationKey())
                    // Не и ако е видяно след миналата проверка.
                    && (previousScan == null || row.getLastSeenAt() == null
                    || !row.getLastSeenAt().isAfter(previousScan))) {
                // GONE rows are not deleted. They are loaded again on later scans and can be
                // reopened by the branch above.
                row.setStatus(NotificationStatus.GONE);
                row.setLastSeenAt(now);
                notifications.save(row);
                gone++;
            }
        }
        // The first count is the raw number of findings, duplicates included, so it can exceed
        // created plus updated.
        return new NotificationDtos.ScanResult(findings.size(), created, updated, gone, now, error);
    }

    /**
     * A new row starts OPEN in round 0, with firstSeenAt and lastSeenAt both set to the scan time.
     */
    private static Notification newRow(UUID id, Finding finding, Instant now) {
        Notification row = Notification.builder()
                .id(id).notificationKey(finding.key())
                .status(NotificationStatus.OPEN).firstSeenAt(now).lastSeenAt(now)
                .resolvedRound(0).build();
        apply(row, finding);
        return row;
    }

    /**
     * Copies every data field. A field absent from the finding overwrites the stored value, so
     * nothing from an earlier finding lingers.
     */
    private static void apply(Notification row, Finding finding) {
        row.setType(finding.type());
        row.setSeverity(finding.severity());
        row.setTitle(finding.title());
        row.setDetails(finding.details());
        row.setArticleId(finding.articleId());
        row.setArticleName(finding.articleName());
        row.setReferenceId(finding.referenceId());
        row.setReferenceLabel(finding.referenceLabel());
        row.setQuantity(finding.quantity());
        row.setUnit(finding.unit());
        row.setAmount(finding.amount());
        row.setDueDate(finding.dueDate());
    }

    /**
     * Детерминиран идентификатор от ключа.
     */
    static UUID idFor(String key) {
        // UUID.nameUUIDFromBytes builds a name-based (MD5) UUID, so the same key gives the same id
        // in every run. This is how merge matches findings to existing rows.
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
    }

    @Transactional(readOnly = true)
    public List<NotificationDtos.Response> list(boolean all) {
        Instant now = Instant.now();
        // With all set, every row except GONE ones is returned, DONE and SNOOZED included;
        // otherwise the repository's findVisible(now) decides.
        List<Notification> found = all
                ? notifications.findByStatusNotOrderByLastSeenAtDesc(NotificationStatus.GONE)
                : notifications.findVisible(now);
        // Ordering: highest severity ordinal first, then the earliest due date, with null dates
        // last via LocalDate.MAX, then title. This replaces any order from the repository.
        return found.stream()
                .sorted(Comparator
                        .comparing((Notification n) -> n.getSeverity().ordinal()).reversed()
                        .thenComparing(n -> n.getDueDate() == null ? LocalDate.MAX : n.getDueDate())
                        .thenComparing(Notification::getTitle))
                .map(NotificationService::toResponse)
                .toList();
    }

    @Transactional(readOnly = true)
    public NotificationDtos.Summary summary() {
        List<Notification> visible = notifications.findVisible(Instant.now());
        // Every type is seeded in declaration order, so byType follows that order. pair[0] counts
        // all visible rows and pair[1] the CRITICAL ones.
        Map<NotificationType, int[]> counts = new LinkedHashMap<>();
        for (NotificationType type : NotificationType.values()) {
            counts.put(type, new int[2]);
        }
        int urgent = 0;
        for (Notification n : visible) {
            int[] pair = counts.get(n.getType());
            pair[0]++;
            if (n.getSeverity() == NotificationSeverity.CRITICAL) {
                pair[1]++;
                urgent++;
            }
        }
        List<NotificationDtos.Summary.TypeCount> byType = new ArrayList<>();
        counts.forEach((type, pair) -> {
            // Types with no visible rows are left out of byType.
            if (pair[0] > 0) {
                byType.add(new NotificationDtos.Summary.TypeCount(
                        type, type.label(), pair[0], pair[1]));
            }
        });
        // The scan fields live only in memory, so they are null until the first scan in this
        // process.
        return new NotificationDtos.Summary(visible.size(), urgent, byType, lastScanAt, lastScanError);
    }

    @Transactional
    public NotificationDtos.Response snooze(UUID id, NotificationDtos.SnoozeRequest request, String by) {
        Notification row = require(id);
        // An explicit date wins; otherwise days are added to today, defaulting to 1. Example:
        // days=3 on the 10th gives the 13th, and the snooze then ends at midnight Sofia time
        // starting the 13th.
        LocalDate until = request.until() != null ? request.until()
                : LocalDate.now(SOFIA).plusDays(request.days() == null ? 1 : request.days());
        // Rejects dates up to and including today: a snooze ends at the start of its day.
        if (!until.isAfter(LocalDate.now(SOFIA))) {
            throw new IllegalArgumentException("Датата за отлагане трябва да е в бъдещето.");
        }
        row.setStatus(NotificationStatus.SNOOZED);
        // Converts the start of that Sofia day into an Instant, which findVisible compares with
        // the current time.
        row.setSnoozedUntil(until.atStartOfDay(SOFIA).toInstant());
        row.setHandledBy(by);
        row.setHandledAt(Instant.now());
        row.setHandledNote(request.note());
        return toResponse(notifications.save(row));
    }

    @Transactional
    public NotificationDtos.Response done(UUID id, NotificationDtos.HandleRequest request, String by) {
        // Clears any snooze so a row marked done does not carry an old snooze date. A null request
        // leaves the note empty.
        Notification row = require(id);
        row.setStatus(NotificationStatus.DONE);
        row.setSnoozedUntil(null);
        row.setHandledBy(by);
        row.setHandledAt(Instant.now());
        row.setHandledNote(request == null ? null : request.note());
        return toResponse(notifications.save(row));
    }

    @Transactional
    public NotificationDtos.Response reopen(UUID id) {
        // Clears only the handling fields; resolvedRound and firstSeenAt stay as they are.
        Notification row = require(id);
        row.setStatus(NotificationStatus.OPEN);
        row.setSnoozedUntil(null);
        row.setHandledBy(null);
        row.setHandledAt(null);
        row.setHandledNote(null);
        return toResponse(notifications.save(row));
    }

    private Notification require(UUID id) {
        // Shared by snooze, done and reopen. A missing id throws NoSuchElementException, and an
        // UNKNOWN row throws IllegalStateException before anything changes.
        Notification row = notifications.findById(id)
                .orElseThrow(() -> new NoSuchElementException("Няма такова известие."));
        if (newer(row)) {
            throw new IllegalStateException(
                    "Известието е от по-нова версия на програмата - тук само се гледа.");
        }
        return row;
    }

    /**
     * Типът, нивото или статусът са непознати - записът е от по-нова версия
     * на програмата и тук само се гледа.
     */
    static boolean newer(Notification row) {
        // Any single unknown enum is enough to treat the whole row as read-only.
        return row.getType() == NotificationType.UNKNOWN
                || row.getSeverity() == NotificationSeverity.UNKNOWN
                || row.getStatus() == NotificationStatus.UNKNOWN;
    }

    @Transactional
    public NotificationSettings settings() {
        // Settings are a single row under a fixed ID. The first call saves the defaults, which is
        // why this method and scan() are not read-only.
        return settingsRepository.findById(NotificationSettings.ID)
                .orElseGet(() -> settingsRepository.save(NotificationSettings.defaults()));
    }

    @Transactional
    public NotificationDtos.SettingsResponse updateSettings(NotificationDtos.SettingsRequest request,
                                                            String by) {
        // Passes null as the sent set, leaving the per-field decision to SentFields.sent inside
        // given.
        return updateSettings(request, by, null);
    }

    /**
     * Променя само полетата, които клиентът е пратил и не са празни.
     */
    @Transactional
    public NotificationDtos.SettingsResponse updateSettings(NotificationDtos.SettingsRequest request,
                                                            String by,
                                                            Set<String> sent) {
        // Each setting changes only when given() approves it. The audit stamp below is written
        // even when no field changed.
        NotificationSettings s = settings();
        if (given(sent, "expiryDays", request.expiryDays())) {
            s.setExpiryDays(request.expiryDays());
        }
        if (given(sent, "expiryCriticalDays", request.expiryCriticalDays())) {
            s.setExpiryCriticalDays(request.expiryCriticalDays());
        }
        if (given(sent, "expiryEnabled", request.expiryEnabled())) {
            s.setExpiryEnabled(request.expiryEnabled());
        }
        if (given(sent, "lowStockEnabled", request.lowStockEnabled())) {
            s.setLowStockEnabled(request.lowStockEnabled());
        }
        if (given(sent, "backorderEnabled", request.backorderEnabled())) {
            s.setBackorderEnabled(request.backorderEnabled());
        }
        if (given(sent, "backorderGraceDays", request.backorderGraceDays())) {
            s.setBackorderGraceDays(request.backorderGraceDays());
        }
        if (given(sent, "backorderDaysWithoutDate", request.backorderDaysWithoutDate())) {
            s.setBackorderDaysWithoutDate(request.backorderDaysWithoutDate());
        }
        if (given(sent, "scanMinutes", request.scanMinutes())) {
            s.setScanMinutes(request.scanMinutes());
        }
        s.setUpdatedAt(Instant.now());
        s.setUpdatedBy(by);
        return toResponse(settingsRepository.save(s));
    }

    private static boolean given(Set<String> sent, String key, Object value) {
        // A null value is never applied, so no setting can be cleared to null through an update.
        return value != null && SentFields.sent(sent, key);
    }

    public static NotificationDtos.SettingsResponse toResponse(NotificationSettings s) {
        return new NotificationDtos.SettingsResponse(
                s.getExpiryDays(), s.getExpiryCriticalDays(), s.isExpiryEnabled(),
                s.isLowStockEnabled(), s.isBackorderEnabled(),
                s.getBackorderGraceDays(), s.getBackorderDaysWithoutDate(),
                s.getScanMinutes(), s.getUpdatedAt(), s.getUpdatedBy());
    }

    public static NotificationDtos.Response toResponse(Notification n) {
        return new NotificationDtos.Response(n.getId(), n.getType(), n.getType().label(),
                n.getSeverity(), n.getSeverity().label(), n.getStatus(), n.getStatus().label(),
                n.getTitle(), n.getDetails(), n.getArticleId(), n.getArticleName(),
                n.getReferenceId(), n.getReferenceLabel(), n.getQuantity(), n.getUnit(),
                n.getAmount(), n.getDueDate(), n.getFirstSeenAt(), n.getLastSeenAt(),
                n.getSnoozedUntil(), n.getHandledBy(), n.getHandledAt(), n.getHandledNote());
    }

    private static String rootMessage(Throwable e) {
        Throwable root = e;
        // Walks to the innermost cause, stopping when a cause points to itself. When the root has
        // no message its toString is used, which gives at least the exception class.
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return root.getMessage() == null ? root.toString() : root.getMessage();
    }
}
