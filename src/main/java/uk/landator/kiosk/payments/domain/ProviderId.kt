package uk.landator.kiosk.payments.domain

/**
 * Stable identifier for a payment backend. The wire value is what appears in
 * PaymentHandle JSON.
 */
enum class ProviderId(val wire: String, val displayName: String) {
    STRIPE("stripe", "Stripe"),
    SUMUP("sumup", "SumUp");

    companion object {
        fun fromWire(value: String?): ProviderId? {
            // Matching ignores surrounding whitespace and case, so " SumUp " gives SUMUP. Null
            // input returns null.
            val normalised = value?.trim()?.lowercase() ?: return null
            return entries.firstOrNull { it.wire == normalised }
        }
    }
}
