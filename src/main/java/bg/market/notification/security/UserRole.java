/*
 * The four roles an AuthenticatedUser can carry.
 */
package bg.market.notification.security;

public enum UserRole
{
    ADMIN,
    CASHIER,
    WAREHOUSE,
    SHELF_STOCKER
}
