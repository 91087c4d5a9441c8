package uk.landator.kiosk.payments.domain

/**
 * How the configured card reader connects. Unrecognised wire values map
 * to UNKNOWN.
 */
enum class ReaderConnectivity(val wire: String) {
    ON_DEVICE_NFC("on_device_nfc"),
    BLUETOOTH("bluetooth"),
    UNKNOWN("unknown");

    companion object {
        /**
         * Normalises like ProviderId.fromWire, but null or unrecognised values give UNKNOWN rather
         * than null.
         */
        fun fromWire(value: String?): ReaderConnectivity =
            entries.firstOrNull { it.wire == value?.trim()?.lowercase() } ?: UNKNOWN
    }
}
