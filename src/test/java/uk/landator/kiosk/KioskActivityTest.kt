/*
 * Robolectric tests that launch KioskActivity from its launcher entry. Each test finds the single
 * WebView inside the swipe layout and the BarakahBridge registered on it, then drives page loads
 * by calling the WebViewClient callbacks directly, with no network. Bridge effects are checked
 * only after the main looper has run the posted work. The build under test links no payment
 * providers, so status reports sdk_not_initialised and collect calls are refused with a failed tap
 * event.
 */
package uk.landator.kiosk

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.net.Uri
import android.nfc.NfcAdapter
import android.os.Looper
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNfcAdapter
import uk.landator.kiosk.bridge.BarakahBridge
import uk.landator.kiosk.diag.DiagnosticsActivity
import uk.landator.kiosk.payments.DeviceTokenStore

@RunWith(RobolectricTestRunner::class)
class KioskActivityTest {

    /**
     * JUnit creates a new instance per test, so every test gets a freshly launched activity and
     * new shadows.
     */
    private val context = RuntimeEnvironment.getApplication()
    private val activity = launch(context, KioskActivity::class.java)
    private val swipe = activity.requireViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
    /**
     * single() fails the test if the activity ever adds no WebView or more than one.
     */
    private val webView = (0 until swipe.childCount).map { swipe.getChildAt(it) }.filterIsInstance<WebView>().single()
    private val page = shadowOf(webView)
    private val bridge = page.getJavascriptInterface(BarakahBridge.JS_NAME) as BarakahBridge

    /**
     * A full navigation as the activity sees it: pageOrigin is set from both callbacks.
     */
    private fun loaded(url: String) {
        page.webViewClient.onPageStarted(webView, url, null)
        page.webViewClient.onPageFinished(webView, url)
    }

    /**
     * Runs every task queued on the main looper, including work the bridge posted.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The last script run in the page; "" when none has run since the last call. */
    private fun lastScript(): String = page.lastEvaluatedJavascript.also { webView.evaluateJavascript("", null) }

    @Test
    fun startsFromTheLauncherWithTheBridgeAndThePage() {
        // The shadow records the URL passed to loadUrl in onCreate.
        assertEquals(BuildConfig.KIOSK_URL, page.lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        loaded(BuildConfig.KIOSK_URL)

        val status = JSONObject(bridge.tapToPayStatus())
        assertFalse(status.getBoolean("supported"))
        assertEquals("sdk_not_initialised", status.getString("reason"))
        val providers = status.getJSONArray("providers")
        // Providers are listed in this order, and none is installed in this build.
        assertEquals(listOf("stripe", "sumup"), (0 until providers.length()).map { providers.getJSONObject(it).getString("provider") })
        assertTrue((0 until providers.length()).none { providers.getJSONObject(it).getBoolean("installed") })
        // The tests run on API 35, which the status reports as androidVersion.
        assertEquals(35, status.getInt("androidVersion"))
        assertEquals("null", bridge.readerIdentity())

        // This host is not in ALLOWED_ORIGINS, so the status turns to untrusted_origin and
        // setDeviceToken stores nothing.
        loaded("https://elsewhere.example/kiosk")
        assertEquals("untrusted_origin", JSONObject(bridge.tapToPayStatus()).getString("reason"))
        bridge.setDeviceToken("tok_1")
        idle()
        assertNull(DeviceTokenStore.get(context).deviceToken)
    }

    @Test
    fun statusIsServedFromItsCacheAndRefreshedBehindIt() {
        loaded(BuildConfig.KIOSK_URL)
        assertFalse(JSONObject(bridge.tapToPayStatus()).getBoolean("nfc"))
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true)
        // Still false even though NFC is now on: the call returned the cached status, and the
        // refresh it triggered only lands after idle().
        assertFalse(JSONObject(bridge.tapToPayStatus()).getBoolean("nfc"))
        idle()
        assertTrue(JSONObject(bridge.tapToPayStatus()).getBoolean("nfc"))
    }

    @Test
    fun setDeviceTokenStoresItAndTellsThePage() {
        loaded(BuildConfig.KIOSK_URL)
        // Surrounding spaces are trimmed before storing, and the page is then sent the
        // native-ready event.
        bridge.setDeviceToken(" tok_1 ")
        idle()
        assertEquals("tok_1", DeviceTokenStore.get(context).deviceToken)
        assertEquals("window.dispatchEvent(new CustomEvent('barakah:native-ready'));", lastScript())

        // An empty token clears the stored one.
        bridge.setDeviceToken("")
        idle()
        assertNull(DeviceTokenStore.get(context).deviceToken)
    }

    @Test
    fun collectPaymentIsRefusedWithATapEventAndCancelGoesToTheRouter() {
        // The test relies on this origin being in the build's allowed list. originOf drops the
        // path and query.
        loaded("https://www.kiosk-site.example/kiosk?x=1")
        // Both collect entry points must give the same refusal.
        for ((i, collect) in listOf(bridge::collectPayment, bridge::collectPaymentV2).withIndex()) {
            collect("pi_secret", 1250.0, "req-$i")
            // Runs only the next main-looper task, the dispatch posted through runOnUiThread, so
            // its script can be read before anything else runs.
            shadowOf(Looper.getMainLooper()).runOneTask()
            val script = lastScript()
            // Cuts the JSON between "detail: " and the closing " })" of the CustomEvent script.
            val detail = JSONObject(script.substringAfter("detail: ").substringBeforeLast(" })"))
            assertTrue(script.startsWith("window.dispatchEvent(new CustomEvent('barakah:tap', "))
            assertEquals("req-$i", detail.getString("requestId"))
            assertEquals("failed", detail.getString("phase"))
            assertEquals("sdk_not_initialised", detail.getString("reason"))
            idle()
        }

        // Clears the recorded script. A collect with a null request id followed by a cancel must
        // then leave no script in the page.
        lastScript()
        bridge.collectPayment("pi_secret", 1250.0, null)
        bridge.cancelPayment()
        idle()
        assertEquals("", lastScript())
    }

    @Test
    fun offlinePanelRetryAndDiagnostics() {
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(BuildConfig.KIOSK_URL)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // Order matters here: the error sets loadFailed, so the finish that follows must leave the
        // panel visible.
        page.webViewClient.onPageStarted(webView, BuildConfig.KIOSK_URL, null)
        page.webViewClient.onReceivedError(webView, request, error)
        page.webViewClient.onPageFinished(webView, BuildConfig.KIOSK_URL)
        val panel = activity.requireViewById<View>(R.id.errorPanel)
        assertEquals(View.VISIBLE, panel.visibility)

        activity.requireViewById<View>(R.id.errorRetry).performClick()
        assertEquals(View.GONE, panel.visibility)
        // Retry hides the panel and reloads exactly once.
        assertEquals(1, page.reloadInvocations)

        activity.requireViewById<View>(R.id.errorDiagnostics).performClick()
        assertEquals(DiagnosticsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun pullToRefreshReloadsUntilThePageHasLoaded() {
        // Reads SwipeRefreshLayout's private mListener by reflection to fire the refresh as a pull
        // would. This breaks if the library renames that field.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        swipe.isRefreshing = true
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(1, page.reloadInvocations)
        loaded(BuildConfig.KIOSK_URL)
        // onPageFinished stops the spinner.
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun locationRationaleOkAsksForBothLocationPermissions() {
        // The rationale appears at launch because location permission is not granted in the test
        // environment.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(
            setOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            asked.requestedPermissions.toSet(),
        )
    }
}
