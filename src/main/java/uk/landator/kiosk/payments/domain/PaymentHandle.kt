package uk.landator.kiosk.payments.domain

import org.json.JSONObject

/**
 * The provider-opaque token the kiosk uses to _start_ a collection.
 * It carries the provider id and the provider's own payload.
 *
 * Serialised as JSON: `{ "provider": "sumup", "payload": { "accessToken": "..." } }`.
 */
data class PaymentHandle(
    val provider: ProviderId,
    /** Provider-specific values. Keys are opaque to the kiosk. */
    val payload: Map<String, String>,
) {
    companion object {
        /**
         * Parse a raw string into a handle.
         *
         * Returns null (never throws) when the input is not our JSON form,
         * is not valid JSON, or names an unknown provider. Null payload
         * values are skipped.
         */
        fun parse(raw: String): PaymentHandle? {
            val trimmed = raw.trim()
            // Anything that is not a JSON object returns null before any JSON parsing is
            // attempted.
            if (!trimmed.startsWith("{")) return null
            val obj = runCatching { JSONObject(trimmed) }.getOrNull() ?: return null
            // A missing or unrecognised provider returns null, so the handle is rejected.
            val provider = ProviderId.fromWire(obj.optString("provider")) ?: return null
            // A missing or non-object payload gives an empty map, not a failure.
            val payloadObj = obj.optJSONObject("payload") ?: JSONObject()
            val payload = buildMap {
                for (key in payloadObj.keys()) {
                    val value = payloadObj.opt(key)
                    // Numbers, booleans and nested objects are stored as their string form. JSON
                    // null is skipped so it never becomes a value.
                    if (value != null && value != JSONObject.NULL) put(key, value.toString())
                }
            }
            return PaymentHandle(provider, payload)
        }
    }
}
