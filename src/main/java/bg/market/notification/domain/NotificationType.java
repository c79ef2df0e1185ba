package bg.market.notification.domain;

/**
 * The kind of thing worth telling the team about, with its Bulgarian label and
 * whether the periodic scan creates and closes it on its own.
 */
public enum NotificationType
{
    /* ---- discovered by scanning ---- */
    EXPIRED("Изтекъл срок", true),
    EXPIRING("Изтичащ срок", true),
    LOW_STOCK("Ниска наличност", true),
    OUT_OF_STOCK("Свършила стока", true),
    BACKORDER("Забавена поръчка", true),

    /**
     * The scan neither creates nor closes this type, unlike the others around it.
     */
    SOFTWARE_UPDATE("Обновление на програмата", false),
    STOCK_TAKE_REVIEW("Инвентаризация за преглед", true),

    /** A type not known to this version. */
    UNKNOWN("Друго известие", false);

    /**
     * Cyrillic text in the source, so the sources must be compiled as UTF-8 for the labels to show
     * correctly.
     */
    private final String label;

    /** {@code true} when the scan creates or closes this type on its own. */
    private final boolean scanned;

    NotificationType(String label, boolean scanned)
    {
        this.label = label;
        this.scanned = scanned;
    }

    /** Bulgarian label used in the user interface. */
    public String label()
    {
        return label;
    }

    /** Whether the scan creates or closes this type on its own. */
    public boolean scanned()
    {
        return scanned;
    }
}
