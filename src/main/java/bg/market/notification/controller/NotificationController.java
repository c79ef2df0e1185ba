/*
 * Maps the /api/notifications endpoints onto NotificationService and returns the service's results
 * unchanged. list, summary and settings only read. scan, snooze, done and reopen change notices,
 * and updating settings is allowed for ADMIN only. For snooze, done and the settings update, the
 * caller's full name is taken from the authenticated principal and passed along, or null if there
 * is no principal. The security chain already requires ADMIN or WAREHOUSE for every path here.
 */
package bg.market.notification.controller;

import bg.market.notification.dto.NotificationDtos;
import bg.market.notification.security.AuthenticatedUser;
import bg.market.notification.service.NotificationService;
import bg.market.replication.KeepsUnsent;
import bg.market.replication.SentFields;

import jakarta.validation.Valid;

import java.util.List;
import java.util.UUID;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/notifications")
public class NotificationController {

    private final NotificationService service;

    public NotificationController(NotificationService service) {
        this.service = service;
    }

    /**
     * all defaults to false when the parameter is absent; what it filters is decided inside
     * NotificationService.list.
     */
    @GetMapping
    public List<NotificationDtos.Response> list(
            @RequestParam(value = "all", defaultValue = "false") boolean all) {
        return service.list(all);
    }

    @GetMapping("/summary")
    public NotificationDtos.Summary summary() {
        return service.summary();
    }

    /**
     * This role check repeats the URL rule in SecurityConfig at method level, so it still holds if
     * that rule changes.
     */
    @PostMapping("/scan")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public NotificationDtos.ScanResult scan() {
        return service.scan();
    }

    @PostMapping("/{id}/snooze")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public NotificationDtos.Response snooze(@PathVariable("id") UUID id,
                                            @Valid @RequestBody NotificationDtos.SnoozeRequest request,
                                            @AuthenticationPrincipal AuthenticatedUser authenticatedUser) {
        // When no principal is bound, the service receives null as the actor's name instead of
        // this failing with a NullPointerException.
        return service.snooze(id, request, authenticatedUser == null ? null : authenticatedUser.fullName());
    }

    /**
     * Unlike snooze, the body is optional and not validated, so request reaches the service as
     * null when the client sends none.
     */
    @PostMapping("/{id}/done")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public NotificationDtos.Response done(@PathVariable("id") UUID id,
                                          @RequestBody(required = false) NotificationDtos.HandleRequest request,
                                          @AuthenticationPrincipal AuthenticatedUser authenticatedUser) {
        return service.done(id, request, authenticatedUser == null ? null : authenticatedUser.fullName());
    }

    @PostMapping("/{id}/reopen")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public NotificationDtos.Response reopen(@PathVariable("id") UUID id) {
        // Takes only the id; unlike snooze and done, no actor name is passed.
        return service.reopen(id);
    }

    @GetMapping("/settings")
    public NotificationDtos.SettingsResponse settings() {
        // The service returns the settings themselves, and the static toResponse maps them to the
        // response here.
        return NotificationService.toResponse(service.settings());
    }

    @PutMapping("/settings")
    @PreAuthorize("hasRole('ADMIN')")
    public NotificationDtos.SettingsResponse updateSettings(
            @KeepsUnsent @Valid @RequestBody NotificationDtos.SettingsRequest request,
            @AuthenticationPrincipal AuthenticatedUser authenticatedUser) {
        // The body carries @KeepsUnsent as well as @Valid, and the value of SentFields.current()
        // is passed to updateSettings together with it.
        return service.updateSettings(request, authenticatedUser == null ? null : authenticatedUser.fullName(),
                SentFields.current());
    }
}
