package uk.landator.kiosk.payments.domain

/**
 * Outcome of the authorisation probe for one provider:
 *  - ok = true -> the probe passed.
 *  - ok = false && skipped = false -> the probe failed.
 *  - skipped = true -> the probe was not run.
 * [detail] carries a human-readable explanation.
 */
data class AuthorisationProbe(
    val provider: ProviderId,
    val ok: Boolean,
    val skipped: Boolean,
    val detail: String,
)
