/*
 * Answers yes/no and label questions about the tablet for the diagnostics screen. Each function
 * reads Build constants, the package manager, Settings.Global or LocationManager at the moment it
 * is called, and nothing is cached between calls. NFC and location-permission checks go through
 * DeviceCapabilities, the same helper KioskActivity uses for location permission. Checks the
 * platform cannot answer return null rather than a guess. A package that is not installed comes
 * back as null or false through appInfo instead of an exception.
 */
package uk.landator.kiosk.diag

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.provider.Settings
import androidx.core.location.LocationManagerCompat
import java.time.LocalDate
import uk.landator.kiosk.payments.domain.DeviceCapabilities

/**
 * Facts about this tablet that decide whether it can take card taps, read from Build, the
 * package manager and Android's settings.
 */
object DeviceFacts {

    private const val PLAY_SERVICES = "com.google.android.gms"
    private const val PLAY_STORE = "com.android.vending"
    private const val KEYSTORE_ECDH_VERSION = 100
    /**
     * Window used by securityPatchFresh: a patch older than this many months counts as stale.
     */
    private const val PATCH_MAX_AGE_MONTHS = 12L

    /**
     * True as soon as any one Build value matches an emulator pattern, e.g. HARDWARE "ranchu" or a
     * PRODUCT starting with "sdk".
     */
    fun isProbablyEmulator(): Boolean =
        Build.FINGERPRINT.startsWith("generic") ||
            Build.FINGERPRINT.contains("emulator") ||
            Build.HARDWARE == "goldfish" || Build.HARDWARE == "ranchu" ||
            Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for") ||
            Build.PRODUCT.startsWith("sdk")

    /**
     * Checks every supported ABI, not just the primary one, so either arm64-v8a or armeabi-v7a
     * makes this true.
     */
    fun isArm(): Boolean = Build.SUPPORTED_ABIS.any { it.startsWith("arm") }

    fun abis(): String = Build.SUPPORTED_ABIS.joinToString(", ")

    fun deviceLabel(): String = "${Build.MANUFACTURER} ${Build.MODEL}"

    /** Android 13 (API 33) or newer. */
    fun androidVersionOk(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU

    fun androidLabel(): String = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"

    fun hasNfc(context: Context): Boolean = DeviceCapabilities.hasNfcHardware(context)

    fun nfcEnabled(context: Context): Boolean = DeviceCapabilities.isNfcEnabled(context)

    /**
     * False both when the package is absent (appInfo returns null) and when it is installed but
     * disabled.
     */
    fun playServicesOk(context: Context): Boolean = appInfo(context, PLAY_SERVICES)?.enabled == true

    fun playServicesLabel(context: Context): String {
        val info = appInfo(context, PLAY_SERVICES) ?: return "Google Play services MISSING"
        if (!info.enabled) return "Google Play services disabled"
        // If getPackageInfo throws or returns no versionName, the label falls back to "installed".
        val version = runCatching {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(PLAY_SERVICES, 0).versionName
        }.getOrNull()
        return "Google Play services ${version ?: "installed"}"
    }

    /**
     * Checks presence only, so a disabled store still counts.
     */
    fun hasPlayStore(context: Context): Boolean = appInfo(context, PLAY_STORE) != null

    /** Hardware keystore at version 100 or later; null where this Android cannot report it. */
    fun hardwareKeystore(context: Context): Boolean? =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) null
        else context.packageManager.hasSystemFeature(PackageManager.FEATURE_HARDWARE_KEYSTORE, KEYSTORE_ECDH_VERSION)

    /**
     * A blank patch string becomes null, so callers never receive "".
     */
    fun securityPatch(): String? = Build.VERSION.SECURITY_PATCH?.takeIf { it.isNotBlank() }

    /** True when the security patch is from the last 12 months; null when missing or unreadable. */
    fun securityPatchFresh(): Boolean? {
        val patch = securityPatch() ?: return null
        // Only ISO yyyy-MM-dd parses; anything else, e.g. "June 2024", gives null.
        val date = runCatching { LocalDate.parse(patch.trim()) }.getOrNull() ?: return null
        // The cutoff is today minus 12 months. A patch dated on the cutoff day is fresh, because
        // only a date strictly before it fails.
        return !date.isBefore(LocalDate.now().minusMonths(PATCH_MAX_AGE_MONTHS))
    }

    fun developerOptionsOn(context: Context): Boolean =
        globalFlag(context, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED)

    fun adbOn(context: Context): Boolean = globalFlag(context, Settings.Global.ADB_ENABLED)

    /**
     * Reads this app's own debuggable flag, not a device setting. Kotlin binds the infix `and`
     * before `!=`, so the mask is tested first.
     */
    fun isDebuggable(context: Context): Boolean =
        context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    fun locationPermissionGranted(context: Context): Boolean =
        DeviceCapabilities.hasLocationPermission(context)

    fun locationServicesOn(context: Context): Boolean {
        // A missing location service reads as off.
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return false
        return LocationManagerCompat.isLocationEnabled(manager)
    }

    /**
     * A setting that was never written defaults to 0, which reads as off.
     */
    private fun globalFlag(context: Context, name: String): Boolean =
        Settings.Global.getInt(context.contentResolver, name, 0) != 0

    /**
     * Only NameNotFoundException is turned into null; any other exception from the package manager
     * propagates.
     */
    private fun appInfo(context: Context, packageName: String): ApplicationInfo? =
        try {
            @Suppress("DEPRECATION")
            context.packageManager.getApplicationInfo(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
}
