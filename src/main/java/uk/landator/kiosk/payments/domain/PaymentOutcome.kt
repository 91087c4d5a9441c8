package uk.landator.kiosk.payments.domain

/**
 * Reading of a collection's result: RESOLVED when it was confirmed,
 * UNKNOWN when it could not be verified.
 */
enum class PaymentOutcome(val wire: String) {
    RESOLVED("resolved"),
    /**
     * UNKNOWN means the result could not be verified, not that the payment failed.
     */
    UNKNOWN("unknown");
}
