/*
 * Launches DiagnosticsActivity from its launcher entry, then waits for its probes to finish before
 * reading the screen back. Rows are collected from the rows LinearLayout as label to (mark, value,
 * view). The tests check the ✓, ! and ✕ marks and the texts shown, and click row views to see
 * which settings screen or permission request each one starts. This build links no payment
 * providers, so the verdict is always that the tablet cannot take taps.
 */
package uk.landator.kiosk.diag

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter
import org.robolectric.shadows.ShadowToast
import uk.landator.kiosk.R
import uk.landator.kiosk.launch
import uk.landator.kiosk.payments.DeviceTokenStore

@RunWith(RobolectricTestRunner::class)
class DiagnosticsActivityTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    /** Starts DiagnosticsActivity from its launcher entry and waits for the probes. */
    private fun launch() = settle(launch(context, DiagnosticsActivity::class.java))

    private fun settle(activity: DiagnosticsActivity): DiagnosticsActivity {
        // Polls for up to five seconds. On timeout it returns anyway, so the next assertion fails
        // with the text that was actually on screen.
        val deadline = System.currentTimeMillis() + 5_000
        while (verdict(activity).startsWith("Checking") && System.currentTimeMillis() < deadline) {
            // The sleep gives the background probes time to finish, and idle() then delivers the
            // results they posted to the main thread.
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return activity
    }

    private fun verdict(activity: DiagnosticsActivity) = activity.requireViewById<TextView>(R.id.verdict).text.toString()

    /** Every row on screen, label to (mark, value, view). */
    private fun rows(activity: DiagnosticsActivity): Map<String, Triple<String, String, View>> {
        val list = activity.requireViewById<LinearLayout>(R.id.rows)
        // associate keeps insertion order, so the key list also checks row order. A repeated label
        // would keep only its last row.
        return (0 until list.childCount).associate { i ->
            val row = list.getChildAt(i)
            fun text(id: Int) = row.requireViewById<TextView>(id).text.toString()
            text(R.id.label) to Triple(text(R.id.mark), text(R.id.value), row)
        }
    }

    private fun click(activity: DiagnosticsActivity, id: Int) {
        activity.requireViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun showsEveryRowAndCannotVerdictOnThisBuild() {
        val activity = launch()
        val rows = rows(activity)
        assertEquals(
            listOf(
                "Tablet", "Android version", "Processor", "NFC", "Google Play services", "Hardware keystore",
                "Security patch", "Developer options", "App build", "Location permission", "Location services",
                "Stripe card readers", "SumUp card readers", "Where the next tap would go", "Kiosk pairing",
                "Token storage",
            ),
            rows.keys.toList(),
        )
        assertEquals("This tablet CANNOT take card taps", verdict(activity))
        assertTrue(rows.getValue("Where the next tap would go").second.startsWith("No card reader is available"))
        assertTrue(rows.getValue("Stripe card readers").second.contains("does not include Stripe support"))
        val detail = activity.requireViewById<TextView>(R.id.verdictDetail).text.toString()
        assertTrue(detail, detail.contains("Where the next tap would go"))
        // API 35 is at or above the Android 13 minimum named in the row.
        assertEquals("Android 15 (API 35) — meets Stripe's Android 13 minimum", rows.getValue("Android version").second)
    }

    @Test
    fun pairingRowFollowsTheStoredTokenOnRerun() {
        val activity = launch()
        val before = rows(activity).getValue("Kiosk pairing")
        assertEquals("!", before.first)
        assertTrue(before.second.startsWith("Not paired yet"))

        // The token is written straight to the store. Rerun must re-read it and show the
        // fingerprint in place of the raw token.
        DeviceTokenStore.get(context).deviceToken = "tok_secret_123"
        click(activity, R.id.rerun)
        settle(activity)
        val after = rows(activity).getValue("Kiosk pairing")
        assertEquals("✓", after.first)
        assertEquals("Paired · device token ${DeviceTokenStore.get(context).tokenFingerprint()}", after.second)
        assertFalse(after.second.contains("tok_secret_123"))
    }

    @Test
    fun copyReportPutsTheReportOnTheClipboardAndCloseFinishes() {
        val activity = launch()
        click(activity, R.id.copy)
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val report = clipboard.primaryClip!!.getItemAt(0).text.toString()
        // The report opens with a title line and the verdict. Warning rows appear as "[WARN]
        // label: value".
        assertTrue(report.startsWith("LandaTor kiosk diagnostics\nThis tablet CANNOT take card taps\n"))
        assertTrue(report.contains("[WARN] Where the next tap would go: No card reader is available"))
        assertEquals(context.getString(R.string.diag_copied), ShadowToast.getTextOfLatestToast())

        click(activity, R.id.close)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun nfcAndLocationRowsOpenSettingsOrAskForPermission() {
        // NFC hardware is absent by default in the test environment, which gives the ✕ mark.
        val noNfc = rows(launch()).getValue("NFC")
        assertEquals("✕", noNfc.first)
        assertTrue(noNfc.second.startsWith("This tablet has no NFC reader"))

        // NFC is only reported as present once all three are set: the hardware flag, the system
        // feature and the adapter's enabled state.
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(false)
        val activity = launch()
        val off = rows(activity).getValue("NFC")
        assertEquals("!", off.first)
        // With NFC present but off, clicking the row opens the NFC settings screen.
        off.third.performClick()
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true)
        val on = rows(launch()).getValue("NFC")
        assertEquals("✓", on.first)
        assertEquals("Present and switched on", on.second)

        // Reuses the activity launched with NFC off. Location permission is not granted there, so
        // the row is marked ! and a click asks for both permissions.
        val location = rows(activity).getValue("Location permission")
        assertEquals("!", location.first)
        location.third.performClick()
        assertEquals(
            setOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toSet(),
        )
    }
}
