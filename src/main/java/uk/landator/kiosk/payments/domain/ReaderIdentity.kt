package uk.landator.kiosk.payments.domain

import org.json.JSONObject

/**
 * A single card reader, as the payments layer sees it.
 *
 * @property readerKey the provider-scoped identifier
 * @property model hardware family
 * @property connectivity how the reader is reached
 * @property label the display name for it
 * @property connected connect state
 * @property batteryPercent battery level, when known
 */
data class ReaderIdentity(
    val provider: ProviderId,
    val readerKey: String,
    val model: String,
    val connectivity: ReaderConnectivity,
    val label: String,
    val connected: Boolean,
    val batteryPercent: Int? = null,
) {

    /** Sort weight: connected non-on-device first, then other connected, then offline non-on-device, then the rest. */
    val preference: Int
        get() {
            // Only ON_DEVICE_NFC counts as on-device; every other connectivity ranks above it at
            // equal connect state.
            val notOnDevice = connectivity != ReaderConnectivity.ON_DEVICE_NFC
            return when {
                // Connect state outweighs connectivity, so a connected on-device reader (3) still
                // outranks an offline external one (2).
                connected && notOnDevice -> 4
                connected -> 3
                notOnDevice -> 2
                else -> 1
            }
        }

    /** Flat JSON shape of this reader. */
    fun toJson(): JSONObject = JSONObject().apply {
        put("provider", provider.wire)
        put("readerKey", readerKey)
        put("model", model)
        put("connectivity", connectivity.wire)
        put("label", label)
        put("connected", connected)
        // Unknown battery is written as JSON null, so the "battery" key is always present.
        put("battery", batteryPercent ?: JSONObject.NULL)
    }
}
