package bg.market.notification.security;

import java.util.UUID;

/** The caller. */
public record AuthenticatedUser(UUID userId, String username, String fullName, UserRole role)
{
}
