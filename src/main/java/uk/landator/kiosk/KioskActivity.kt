/*
 * Shows the donation page in a WebView inside the swipe-refresh layout, exposes BarakahBridge to
 * the page's scripts, and serves as the bridge's host. It reports whether the current page origin
 * is in the build's allowed list, and it turns bridge callbacks into DOM CustomEvents that run on
 * the UI thread. PageClient keeps pageOrigin and loadFailed current as navigations start, finish
 * or fail, and shows or hides the offline panel from them. onCreate wires the tap listener and
 * activity host into PaymentRouter. onDestroy unwires the listener only if the router still holds
 * this instance's. Activity results are passed on to the router.
 */
package uk.landator.kiosk

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject
import uk.landator.kiosk.bridge.BarakahBridge
import uk.landator.kiosk.databinding.ActivityKioskBinding
import uk.landator.kiosk.diag.DiagnosticsActivity
import uk.landator.kiosk.payments.PaymentRouter
import uk.landator.kiosk.payments.domain.DeviceCapabilities
import uk.landator.kiosk.payments.domain.TapUpdate

/**
 * The kiosk screen: the donation page from [BuildConfig.KIOSK_URL] in a full-screen WebView,
 * with [BarakahBridge] registered on it, and an offline panel when the page cannot load.
 */
class KioskActivity : AppCompatActivity(), BarakahBridge.Host {

    private lateinit var binding: ActivityKioskBinding
    private lateinit var webView: WebView
    private lateinit var bridge: BarakahBridge

    /** Origin of the document in the WebView; read on the bridge's thread. */
    @Volatile private var pageOrigin: String? = null
    /**
     * Set by a main-frame error and cleared when the next navigation starts. onPageFinished reads
     * it, so a finish that follows a failed load leaves the offline panel showing.
     */
    private var loadFailed = false

    /**
     * Kept in one field so onDestroy can compare identity with PaymentRouter.listener; a new
     * lambda at each use would never match. It is handed to the router only after bridge is
     * assigned in onCreate.
     */
    private val tapListener: (TapUpdate) -> Unit = { bridge.onTapUpdate(it) }

    /**
     * The result callback is empty, so the outcome is not read here. AndroidX requires result
     * launchers to be registered before the activity starts, which is why this is a property
     * initialiser.
     */
    private val locationPermission =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityKioskBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Built in code and added as a child of swipeRefresh. The tests find it as the only
        // WebView child of that layout.
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = PageClient()
        binding.swipeRefresh.addView(webView)
        binding.swipeRefresh.setOnRefreshListener { webView.reload() }

        bridge = BarakahBridge(applicationContext, this)
        // Registered before loadUrl, because an added interface only appears in pages loaded after
        // the call.
        webView.addJavascriptInterface(bridge, BarakahBridge.JS_NAME)

        binding.errorRetry.setOnClickListener {
            binding.errorPanel.visibility = View.GONE
            webView.reload()
        }
        binding.errorDiagnostics.setOnClickListener {
            startActivity(Intent(this, DiagnosticsActivity::class.java))
        }

        PaymentRouter.listener = tapListener
        PaymentRouter.attachActivityHost { this }

        webView.loadUrl(BuildConfig.KIOSK_URL)

        // The dialog only explains the request. The permission request itself is launched from its
        // OK button.
        if (!DeviceCapabilities.hasLocationPermission(this)) showLocationRationale()
    }

    override fun onDestroy() {
        // Clears the listener only if it is still this activity's, so a newer KioskActivity that
        // already replaced it keeps its own.
        if (PaymentRouter.listener === tapListener) PaymentRouter.listener = null
        webView.destroy()
        super.onDestroy()
    }

    @Suppress("OVERRIDE_DEPRECATION", "DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        PaymentRouter.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * pageOrigin is null before any navigation starts, or for a URL without a host. null is never
     * in the set, so the result is false then.
     */
    override fun isTrustedOrigin(): Boolean = pageOrigin in ALLOWED_ORIGINS

    /**
     * detail goes in through JSONObject.toString(), so the page receives an object literal, e.g. {
     * detail: {"phase":"failed"} }.
     */
    override fun dispatchTapEvent(detail: JSONObject) =
        dispatch("window.dispatchEvent(new CustomEvent('$TAP_EVENT', { detail: $detail }));")

    override fun dispatchNativeReady() =
        dispatch("window.dispatchEvent(new CustomEvent('$READY_EVENT'));")

    /**
     * Bridge methods are called off the UI thread, but evaluateJavascript must run on it. The
     * callback is null because nothing is read back.
     */
    private fun dispatch(script: String) = runOnUiThread { webView.evaluateJavascript(script, null) }

    private fun showLocationRationale() {
        AlertDialog.Builder(this)
            .setTitle(R.string.location_rationale_title)
            .setMessage(R.string.location_rationale_body)
            .setPositiveButton(R.string.location_rationale_ok) { _, _ ->
                locationPermission.launch(
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                )
            }
            .setNegativeButton(R.string.location_rationale_skip, null)
            .show()
    }

    private inner class PageClient : WebViewClient() {
        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            // Updated at start so that bridge calls made while the page loads are checked against
            // the page now loading. loadFailed is reset so an earlier failure cannot keep the
            // panel up.
            pageOrigin = originOf(url)
            loadFailed = false
        }

        override fun onPageFinished(view: WebView, url: String?) {
            // Read again from the finished URL, which can differ from the started one after a
            // redirect.
            pageOrigin = originOf(url)
            binding.swipeRefresh.isRefreshing = false
            if (!loadFailed) binding.errorPanel.visibility = View.GONE
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Failed subresources such as images or scripts are ignored; only a failure of the
            // document itself shows the panel.
            if (!request.isForMainFrame) return
            loadFailed = true
            binding.errorPanel.visibility = View.VISIBLE
        }
    }

    private companion object {
        const val TAP_EVENT = "barakah:tap"
        const val READY_EVENT = "barakah:native-ready"

        val ALLOWED_ORIGINS: Set<String> = BuildConfig.ALLOWED_ORIGINS.split(',').map { it.trim() }.toSet()

        /** scheme://host[:port] of [url], or null. */
        fun originOf(url: String?): String? {
            val uri = Uri.parse(url ?: return null)
            val host = uri.host ?: return null
            return "${uri.scheme}://$host" + if (uri.port != -1) ":${uri.port}" else ""
        }
    }
}
