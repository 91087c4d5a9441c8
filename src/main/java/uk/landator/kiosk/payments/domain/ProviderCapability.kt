package uk.landator.kiosk.payments.domain

import org.json.JSONObject

/**
 * Read-only readiness of one provider. Contains only capability facts.
 */
data class ProviderCapability(
    val provider: ProviderId,
    val installed: Boolean,
    val available: Boolean,
    /** Machine-readable reason; may be null. */
    val reason: String?,
    /** Plain-language message pairing reason; may be null. */
    val message: String?,
    val reader: ReaderIdentity?,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("provider", provider.wire)
        put("displayName", provider.displayName)
        put("installed", installed)
        put("available", available)
        // Absent values are written as explicit JSON null so every key is always present. Putting
        // a Kotlin null would remove the key.
        put("reason", reason ?: JSONObject.NULL)
        put("message", message ?: JSONObject.NULL)
        put("reader", reader?.toJson() ?: JSONObject.NULL)
    }
}
