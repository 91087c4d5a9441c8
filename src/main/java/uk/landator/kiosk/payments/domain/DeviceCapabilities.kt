package uk.landator.kiosk.payments.domain

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import androidx.core.content.ContextCompat

/**
 * Device-level facts that gate taking card payments in person. Takes a
 * Context and uses only Android system services.
 */
object DeviceCapabilities {

    /**
     * Only reports that the hardware exists. NFC may still be switched off, which isNfcEnabled
     * checks.
     */
    fun hasNfcHardware(context: Context): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC)

    /**
     * Any failure while reading the NFC adapter is reported as "off"
     * rather than propagated.
     */
    fun isNfcEnabled(context: Context): Boolean =
        runCatching { NfcAdapter.getDefaultAdapter(context)?.isEnabled == true }.getOrDefault(false)

    /** True if the runtime location permission is granted (fine or coarse). */
    fun hasLocationPermission(context: Context): Boolean {
        val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
        val coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Either grant is enough, so a coarse-only grant still returns true.
        return fine == PackageManager.PERMISSION_GRANTED || coarse == PackageManager.PERMISSION_GRANTED
    }
}
