/*
 * Spring Data CRUD access to stored notification settings rows, keyed by UUID.
 */
package bg.market.notification.repository;

import bg.market.notification.domain.NotificationSettings;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface NotificationSettingsRepository extends JpaRepository<NotificationSettings, UUID>
{
}
