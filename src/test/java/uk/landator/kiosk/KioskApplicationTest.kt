/*
 * Checks that Robolectric starts KioskApplication. With no providers linked into this build,
 * PaymentRouter must hold that init error, and exactly one ERROR line must be logged under the
 * BarakahKiosk tag with the message.
 */
package uk.landator.kiosk

import android.util.Log
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import uk.landator.kiosk.payments.PaymentRouter

@RunWith(RobolectricTestRunner::class)
class KioskApplicationTest {

    @Test
    fun startInitialisesTheRouterAndLogsItsInitError() {
        assertTrue(RuntimeEnvironment.getApplication() is KioskApplication)
        assertEquals("This build contains no card payment providers.", PaymentRouter.initError)
        // single() also asserts the error was logged only once.
        val logged = ShadowLog.getLogsForTag("BarakahKiosk").single()
        assertEquals(Log.ERROR, logged.type)
        assertEquals("A payment provider did not start: This build contains no card payment providers.", logged.msg)
    }
}
