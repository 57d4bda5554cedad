package z9.drivers.allegion.engage.audits;

/**
 * Audit category codes, each with the base audit code of the category.
 */
public enum AuditCategory {
    /**
     * The success code.
     */
    SUCCESS(0x0000),

    /**
     * Battery events.
     */
    BATTERY(0x0100),

    /**
     * Bluetooth Low Energy (BLE) events.
     */
    BLUETOOTH_LOW_ENERGY(0x0200),

    /**
     * Reader events.
     */
    READER(0x0300),

    /**
     * Lock configuration events.
     */
    LOCK_CONFIGURATION(0x0400),

    /**
     * Credential events.
     */
    CREDENTIAL(0x0500),

    /**
     * Database events.
     */
    DATABASE(0x0600),

    /**
     * Door and action switch events.
     */
    DOOR_ACTION__SWITCH(0x0700),

    /**
     * Firmware update events.
     */
    FIRMWARE_UPDATE(0x0800),

    /**
     * JSON events.
     */
    JSON(0x0900),

    /**
     * Real Time Clock Calendar events.
     */
    RTCC(0x0A00),

    /**
     * WiFi events.
     */
    WIFI(0x0B00),

    /**
     * System current events.
     */
    SYSTEM_CURRENT(0x0C00),

    /**
     * System diagnostic events.
     */
    SYSTEM_DIAGNOSTIC(0x0D00),

    /**
     * System power up events.
     */
    SYSTEM_POWER_UP(0x0E00),

    /**
     * Lock state override events.
     */
    LOCK_STATE_OVERRIDE(0x0F00),

    /**
     * Gateway events.
     */
    GATEWAY(0x1000),

    /**
     * Integrity and authenticity events.
     */
    INTEGRITY_AND_AUTHENTICITY(0x1100),

    /**
     * Credential not in database.
     */
    CREDENTIAL_NOT_IN_DB(0x1300),

    /**
     * Ethernet events.
     */
    ETHERNET(0x1200),

    /**
     * No tour events.
     */
    NO_TOUR(0x1400),

    /**
     * System health monitor events.
     */
    SYSTEM_HEALTH_MONITOR(0x1500),

    /**
     * Partner events.
     */
    PARTNER(0xE000),

    /**
     * Unknown.
     */
    UNKNOWN(0xFFFF);

    /**
     * The base audit code of this category.
     */
    public final int baseValue;

    /**
     * Declaration order is not code order: CREDENTIAL_NOT_IN_DB (0x1300) comes before ETHERNET
     * (0x1200). So ordinal() and values() order must not be used to sort or compare codes.
     */
    AuditCategory(int baseValue) {
        // Every base other than UNKNOWN is a multiple of 0x100, e.g. DATABASE is 0x0600, which
        // leaves the low byte free for codes within a category. Nothing here checks that a code
        // matches any base.
        this.baseValue = baseValue;
    }
}
