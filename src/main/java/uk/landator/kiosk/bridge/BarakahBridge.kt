package uk.landator.kiosk.bridge

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.webkit.JavascriptInterface
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import uk.landator.kiosk.diag.DeviceFacts
import uk.landator.kiosk.payments.DeviceTokenStore
import uk.landator.kiosk.payments.PaymentRouter
import uk.landator.kiosk.payments.domain.TapPhase
import uk.landator.kiosk.payments.domain.TapUpdate

/**
 * The JavaScript bridge exposed to the trusted LandaTor web page as [JS_NAME].
 *
 * Status is read by calling [tapToPayStatus]; tap events are pushed out to the
 * page through [Host.dispatchTapEvent].
 *
 * **This is the security boundary of the kiosk.** Every entry point first asks the
 * host whether the document currently loaded is a trusted origin. Calls that are not from
 * the trusted origin return safe defaults ("unavailable" / no-op) rather than an error.
 */
class BarakahBridge(
    private val appContext: Context,
    /** Host-provided facilities: origin gate, page dispatch, ready nudge. */
    private val host: Host,
) {

    /** What the bridge needs from its host (the activity) and nothing more. */
    interface Host {
        /** True only when the currently loaded document is a trusted LandaTor origin. */
        fun isTrustedOrigin(): Boolean

        /** Push [detail] to the page as a tap event. */
        fun dispatchTapEvent(detail: JSONObject)

        /** Ask the page to re-read its state. */
        fun dispatchNativeReady()
    }

    // Posts work to the main thread.
    private val main: Handler = Handler(Looper.getMainLooper())

    // Last status built and when it was built; served while fresh so repeated polls stay cheap.
    @Volatile private var cachedStatus: JSONObject? = null
    @Volatile private var cachedAt = 0L

    /**
     * Reader state, as a JSON string. Untrusted origins get an "untrusted_origin" status.
     *
     * The call arrives on the JS-interface thread; building the status runs on the main
     * thread and the caller waits for it, up to a short deadline.
     *
     * The web page polls this often; a short TTL keeps the full provider/NFC/Play status
     * refresh from dominating the main thread.
     */
    @JavascriptInterface
    fun tapToPayStatus(): String {
        // Checked on every call rather than once, because the loaded document can change between
        // calls.
        if (!host.isTrustedOrigin()) {
            return statusJson(
                supported = false,
                reason = "untrusted_origin",
                message = "Blocked: this page is not LandaTor.",
            ).toString()
        }

        val now = SystemClock.elapsedRealtime()
        val cached = cachedStatus
        // Fresh means built under CACHE_MS (10 s) ago. invalidateStatus() zeroes cachedAt, so the
        // next poll rebuilds instead of serving the snapshot.
        if (cached != null && now - cachedAt < CACHE_MS) {
            // Return the recent snapshot immediately; the refresh happens behind it.
            main.post { refreshStatus() }
            return cached.toString()
        }

        // Fallback order: a fresh build, then the older snapshot if the main thread did not answer
        // within 1.5 s, then a "checking" placeholder.
        return (computeOnMainBlocking() ?: cached ?: statusJson(
            supported = false,
            reason = "checking",
            message = "Still checking this tablet.",
        )).toString()
    }

    /**
     * The reader the router selected for this device, as JSON, or `"null"` before
     * there is one or for untrusted origins.
     */
    @JavascriptInterface
    fun readerIdentity(): String {
        // Untrusted origins get the same answer as "no reader yet".
        if (!host.isTrustedOrigin()) return "null"
        val identity = onMainBlocking { PaymentRouter.selectedReader() }
        return identity?.toJson()?.toString() ?: "null"
    }

    /**
     * Stores the tablet's device token handed over by the page. A null or blank token
     * clears the stored one.
     */
    @JavascriptInterface
    fun setDeviceToken(token: String?) {
        if (!host.isTrustedOrigin()) return
        // Trimmed before the comparison below, so a token that differs only by surrounding
        // whitespace counts as unchanged.
        val clean = token?.trim()
        // Store update, status rebuild and page nudge run in this order in one main-thread block.
        // refreshStatus() runs inline there, so the page re-reads a status that already reflects
        // the token.
        main.post {
            val store = DeviceTokenStore.get(appContext)
            when {
                // Empty clears the stored token.
                clean.isNullOrEmpty() -> {
                    if (store.deviceToken != null) {
                        store.deviceToken = null
                        Log.i(TAG, "device token cleared by page")
                    }
                }
                // Stored only when it changed.
                clean != store.deviceToken -> {
                    store.deviceToken = clean
                    Log.i(TAG, "device token stored (${clean.length} chars)")
                }
            }
            // Rebuild the status and tell the page either way.
            invalidateStatus()
            refreshStatus()
            host.dispatchNativeReady()
            // Warm a provider session in the background for the next tap.
            runCatching { PaymentRouter.preconnect() }
        }
    }

    /**
     * Start a tap-to-pay collection.
     *
     * @param clientSecret payment payload handed to the router.
     * @param amountPence  amount in pence; non-finite or non-positive values become 0.
     * @param requestId    correlation id; calls without one are ignored.
     */
    @JavascriptInterface
    fun collectPayment(clientSecret: String?, amountPence: Double, requestId: String?) {
        startCollection(clientSecret, amountPence, requestId)
    }

    /**
     * v2 collection. The payload is a JSON handle rather than a client secret; otherwise
     * it behaves like [collectPayment].
     */
    @JavascriptInterface
    fun collectPaymentV2(handleJson: String?, amountPence: Double, requestId: String?) {
        startCollection(handleJson, amountPence, requestId)
    }

    private fun startCollection(payload: String?, amountPence: Double, requestId: String?) {
        if (!host.isTrustedOrigin()) return
        if (requestId.isNullOrBlank()) {
            Log.w(TAG, "collectPayment called without a requestId; ignoring")
            return
        }

        // `amountPence` arrives as a JS number. A malformed value from the page (NaN,
        // Infinity, negative) becomes 0; any fractional part is dropped.
        val safeAmount = if (amountPence.isFinite() && amountPence > 0) amountPence.toLong() else 0L

        // requestId is non-blank here. Amount example: 1250.7 becomes 1250, and NaN or -5 becomes
        // 0. A null payload is passed on as an empty string.
        main.post { PaymentRouter.collect(payload?.trim().orEmpty(), safeAmount, requestId.trim()) }
    }

    /**
     * Cancel an in-flight collection. No-op for untrusted origins.
     */
    @JavascriptInterface
    fun cancelPayment() {
        if (!host.isTrustedOrigin()) return
        // Posted like collect(), so a cancel issued after a collect from the same thread runs
        // after it on the main thread.
        main.post { PaymentRouter.cancel() }
    }

    /**
     * Forward a tap-event update to the page.
     */
    fun onTapUpdate(update: TapUpdate) {
        host.dispatchTapEvent(update.toJson())
        // Re-read everything on a failed tap so the page reflects the current state.
        if (update.phase == TapPhase.FAILED) {
            // Zeroing cachedAt first makes a poll that arrives before the posted refresh build
            // afresh, rather than serve the snapshot from before the failure.
            invalidateStatus()
            main.post {
                refreshStatus()
                host.dispatchNativeReady()
            }
        }
    }

    fun invalidateStatus() {
        // Only the timestamp is cleared. The old snapshot stays available as the fallback when a
        // build times out.
        cachedAt = 0L
    }

    fun refreshStatus() {
        // Callable from any thread. Off the main thread it re-posts itself, so buildStatus() here
        // only runs on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post { refreshStatus() }
            return
        }
        cachedStatus = buildStatus()
        cachedAt = SystemClock.elapsedRealtime()
    }

    /**
     * Run [work] on the main thread and wait for its answer.
     *
     * A failure in [work] yields `null`. When the deadline trips it leaves a line
     * in logcat and returns `null`: a timeout here means the main thread is busy.
     */
    private fun <T> onMainBlocking(work: () -> T): T? {
        // Already on the main thread: run inline, because posting and then waiting would block the
        // thread that has to run the post. Failures are not caught on this path.
        if (Looper.myLooper() == Looper.getMainLooper()) return work()
        val latch = CountDownLatch(1)
        // Written on the main thread and read after await(); countDown()/await() makes the write
        // visible to this thread.
        var out: T? = null
        main.post {
            out = runCatching(work).getOrNull()
            latch.countDown()
        }
        // On timeout the posted block still runs later, and its result is discarded.
        if (!latch.await(STATUS_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
            Log.w(TAG, "bridge call timed out waiting for the main thread")
            return null
        }
        return out
    }

    private fun computeOnMainBlocking(): JSONObject? {
        // Only a completed build is cached. A timeout leaves both the previous snapshot and its
        // time unchanged.
        return onMainBlocking { buildStatus() }?.also(::cache)
    }

    private fun cache(status: JSONObject) {
        cachedStatus = status
        cachedAt = SystemClock.elapsedRealtime()
    }

    private fun buildStatus(): JSONObject {
        val headline = runCatching { PaymentRouter.headlineCapability() }.getOrNull()
        val status = statusJson(
            supported = headline?.available == true,
            reason = headline?.reason,
            message = headline?.message,
        )
        // Every provider's answer, not just the headline one.
        val capabilities = runCatching { PaymentRouter.capabilities() }.getOrNull().orEmpty()
        val providers = JSONArray()
        capabilities.forEach { providers.put(it.toJson()) }
        status.put("providers", providers)

        // The selected reader, read through the router. Absent rather than null until
        // there is one.
        runCatching { PaymentRouter.selectedReader() }.getOrNull()
            ?.let { status.put("reader", it.toJson()) }

        return status
    }

    private fun statusJson(supported: Boolean, reason: String?, message: String?): JSONObject {
        return JSONObject().apply {
            put("supported", supported)
            put("reason", reason ?: JSONObject.NULL)
            put("message", message ?: JSONObject.NULL)
            // Device facts, so the page can show a specific reason (NFC off, no Google Play
            // services, ...) rather than one blanket message.
            put("nfc", DeviceFacts.hasNfc(appContext) && DeviceFacts.nfcEnabled(appContext))
            put("googlePlay", DeviceFacts.playServicesOk(appContext))
            put("androidVersion", Build.VERSION.SDK_INT)
        }
    }

    companion object {
        const val JS_NAME = "BarakahNative"
        private const val TAG = "BarakahBridge"

        /** How long a built status is served before it is rebuilt. */
        private const val CACHE_MS = 10_000L

        /** How long a bridge call waits for the main thread before giving up. */
        private const val STATUS_TIMEOUT_MS = 1_500L
    }
}
