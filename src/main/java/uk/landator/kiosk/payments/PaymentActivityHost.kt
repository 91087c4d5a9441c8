package uk.landator.kiosk.payments

import android.app.Activity

/**
 * Something that can be asked for the `Activity` a payment call should be tied to.
 */
fun interface PaymentActivityHost {
    /**
     * May return null, so callers must handle having no Activity.
     */
    fun activity(): Activity?
}
