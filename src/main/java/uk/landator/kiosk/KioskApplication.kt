package uk.landator.kiosk

import android.app.Application
import android.util.Log
import uk.landator.kiosk.payments.PaymentRouter

/**
 * Wires the app-wide [PaymentRouter] once, at process start.
 *
 * Doing it in `onCreate` means the first status probe from the web page hits
 * a router that has already been initialised.
 */
class KioskApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // A payment provider can run in a separate process, and this Application is created
        // there as well. There is nothing to wire up in that process, so skip initialise().
        if (PaymentRouter.isInIsolatedProviderProcess(this)) return
        PaymentRouter.initialise(this)
        // Checked after initialise() returns; a provider that fails to start is only logged and
        // does not stop the app.
        PaymentRouter.initError?.let {
            // Normally null; a provider that did not start is worth a line in logcat.
            Log.e(TAG, "A payment provider did not start: $it")
        }
    }

    private companion object {
        const val TAG = "BarakahKiosk"
    }
}
