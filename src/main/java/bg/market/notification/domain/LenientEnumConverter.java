package bg.market.notification.domain;

import jakarta.persistence.AttributeConverter;

/**
 * A JPA converter for an enum column that tolerates values it does not know.
 * Unknown names read back as the given {@code unknown} constant, which is
 * refused on the way out, so the stored value is never written over.
 *
 * @param <E> the enum type
 */
abstract class LenientEnumConverter<E extends Enum<E>> implements AttributeConverter<E, String> {

    private final Class<E> type;
    private final E unknown;

    LenientEnumConverter(Class<E> type, E unknown) {
        this.type = type;
        this.unknown = unknown;
    }

    @Override
    public String convertToDatabaseColumn(E value) {
        // Refusing the placeholder stops an entity read with a value this build does not know from
        // being saved back and losing the stored name.
        if (value == unknown) {
            throw new IllegalStateException(
                    "A notice of a newer version is only shown here - its " + type.getSimpleName()
                            + " is never written over.");
        }
        return value == null ? null : value.name();
    }

    @Override
    public E convertToEntityAttribute(String name) {
        // Null stays null in both directions.
        if (name == null) {
            return null;
        }
        // Enum.valueOf matches names exactly, case included. Any name without a matching constant
        // reads as unknown.
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException newer) {
            return unknown;
        }
    }
}
