package uk.landator.kiosk.payments.domain

/**
 * Everything an adapter needs to take one charge. Pure domain type.
 */
data class CollectRequest(
    val requestId: String,
    val amountPence: Long,
    val handle: PaymentHandle,
    val reader: ReaderIdentity,
)
