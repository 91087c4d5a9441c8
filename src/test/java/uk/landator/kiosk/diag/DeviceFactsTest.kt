/*
 * Sets Build.VERSION.SECURITY_PATCH through ShadowBuild to cover each outcome of
 * securityPatchFresh.
 */
package uk.landator.kiosk.diag

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class DeviceFactsTest {

    @Test
    fun securityPatchFreshnessIsTwelveMonths() {
        val today = LocalDate.now()
        // Eleven months old is inside the window, so fresh; 13 months old is outside, so stale.
        ShadowBuild.setVersionSecurityPatch(today.minusMonths(11).toString())
        assertEquals(true, DeviceFacts.securityPatchFresh())
        ShadowBuild.setVersionSecurityPatch(today.minusMonths(13).toString())
        assertEquals(false, DeviceFacts.securityPatchFresh())
        // A value that is not ISO gives null rather than false.
        ShadowBuild.setVersionSecurityPatch("June 2024")
        assertNull(DeviceFacts.securityPatchFresh())
        // A blank patch is null at both levels.
        ShadowBuild.setVersionSecurityPatch("")
        assertNull(DeviceFacts.securityPatch())
        assertNull(DeviceFacts.securityPatchFresh())
    }
}
