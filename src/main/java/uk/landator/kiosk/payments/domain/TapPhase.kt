/*
 * Fixed phase strings for card-present sale updates; TapUpdate.isTerminal treats only the last
 * three as terminal, matched by exact, case-sensitive equality.
 */
package uk.landator.kiosk.payments.domain

/** Vocabulary for [TapUpdate.phase]. */
object TapPhase {
    const val CONNECTING = "connecting"
    const val WAITING_FOR_CARD = "waiting_for_card"
    const val PROCESSING = "processing"
    const val SUCCEEDED = "succeeded"
    const val FAILED = "failed"
    const val CANCELLED = "cancelled"
}
