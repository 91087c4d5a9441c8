package uk.landator.kiosk.payments

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.MessageDigest

/**
 * The tablet's device token, handed over by the page when the tablet is paired, kept in
 * app-private preferences across restarts. The preferences are encrypted with a key in the
 * Android keystore where that works, else plain.
 */
class DeviceTokenStore private constructor(
    private val appContext: Context,
    private val prefs: SharedPreferences,
    private val encrypted: Boolean,
) {

    /** The stored token, or null; setting null or blank clears it. */
    var deviceToken: String?
        get() = prefs.getString(KEY_TOKEN, null)
        set(value) {
            val edit = prefs.edit()
            if (value.isNullOrBlank()) edit.remove(KEY_TOKEN) else edit.putString(KEY_TOKEN, value)
            edit.apply()
        }

    fun isEncrypted(): Boolean = encrypted

    /** The first hex digits of the token's SHA-256: tells tokens apart without revealing one. */
    fun tokenFingerprint(): String? {
        val token = deviceToken ?: return null
        val digest = MessageDigest.getInstance("SHA-256").digest(token.toByteArray(Charsets.UTF_8))
        return digest.take(FINGERPRINT_BYTES).joinToString("") { "%02x".format(it) }
    }

    companion object {
        private const val TAG = "BarakahTokenStore"
        private const val ENCRYPTED_FILE = "kiosk_device_token_secure"
        private const val PLAIN_FILE = "kiosk_device_token"
        private const val KEY_TOKEN = "device_token"
        private const val FINGERPRINT_BYTES = 4

        @Volatile private var instance: DeviceTokenStore? = null

        /** The process's one store. */
        fun get(context: Context): DeviceTokenStore {
            val app = context.applicationContext ?: context
            instance?.takeIf { it.appContext === app }?.let { return it }
            return synchronized(this) {
                instance?.takeIf { it.appContext === app } ?: open(app).also { instance = it }
            }
        }

        private fun open(app: Context): DeviceTokenStore =
            try {
                val key = MasterKey.Builder(app).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
                val prefs = EncryptedSharedPreferences.create(
                    app,
                    ENCRYPTED_FILE,
                    key,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                )
                DeviceTokenStore(app, prefs, true)
            } catch (t: Throwable) {
                Log.w(TAG, "encrypted store unavailable; using plain app-private storage", t)
                DeviceTokenStore(app, app.getSharedPreferences(PLAIN_FILE, Context.MODE_PRIVATE), false)
            }
    }
}
