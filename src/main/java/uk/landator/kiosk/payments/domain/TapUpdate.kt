package uk.landator.kiosk.payments.domain

import org.json.JSONObject

/**
 * A progress update on a card-present sale. Succeeded, failed and cancelled
 * are the terminal phases.
 */
data class TapUpdate(
    val requestId: String,
    val phase: String,
    val message: String? = null,
    val paymentIntentId: String? = null,
    val reason: String? = null,
    /** the provider the update comes from */
    val provider: ProviderId? = null,
    /** the reader the sale ran on */
    val readerKey: String? = null,
    /** the processor's reference for the charge */
    val providerRef: String? = null,
    /**
     * Whether the payment's result is settled; only written to JSON when it is
     * not [PaymentOutcome.RESOLVED]. Does not affect [isTerminal].
     */
    val outcome: PaymentOutcome = PaymentOutcome.RESOLVED,
) {
    /**
     * Plain string match, so an unrecognised phase counts as non-terminal.
     */
    val isTerminal: Boolean
        get() = phase == TapPhase.SUCCEEDED || phase == TapPhase.FAILED || phase == TapPhase.CANCELLED

    fun toJson(): JSONObject = JSONObject().apply {
        put("requestId", requestId)
        put("phase", phase)
        // Null optional fields are left out entirely rather than written as JSON null.
        message?.let { put("message", it) }
        paymentIntentId?.let { put("paymentIntentId", it) }
        reason?.let { put("reason", it) }
        provider?.let { put("provider", it.wire) }
        readerKey?.let { put("readerKey", it) }
        providerRef?.let { put("providerRef", it) }
        // A missing "outcome" key therefore means RESOLVED.
        if (outcome != PaymentOutcome.RESOLVED) put("outcome", outcome.wire)
    }
}
