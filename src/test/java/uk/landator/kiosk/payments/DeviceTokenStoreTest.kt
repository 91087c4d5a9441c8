/*
 * Uses the process's single DeviceTokenStore. The encrypted preferences cannot be opened under
 * Robolectric, so the store falls back to plain preferences. The test checks that get returns the
 * same instance, that fingerprints are short hex and change with the token, and that a blank value
 * clears both the token and the fingerprint.
 */
package uk.landator.kiosk.payments

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DeviceTokenStoreTest {

    private val store = DeviceTokenStore.get(RuntimeEnvironment.getApplication())

    @Test
    fun tokenIsKeptClearedAndFingerprintedWithoutShowingIt() {
        assertSame(store, DeviceTokenStore.get(RuntimeEnvironment.getApplication()))
        assertFalse(store.isEncrypted())
        assertNull(store.tokenFingerprint())

        store.deviceToken = "tok_abc123"
        assertEquals("tok_abc123", store.deviceToken)
        val fingerprint = store.tokenFingerprint()!!
        // FINGERPRINT_BYTES is 4, which is 8 lowercase hex digits.
        assertTrue(fingerprint.matches(Regex("[0-9a-f]{8}")))
        assertFalse("tok_abc123".contains(fingerprint))
        store.deviceToken = "tok_abc124"
        // Changing one character of the token gives a different fingerprint.
        assertNotEquals(fingerprint, store.tokenFingerprint())

        // Spaces only count as blank, so the token is removed.
        store.deviceToken = "  "
        assertNull(store.deviceToken)
        assertNull(store.tokenFingerprint())
    }
}
