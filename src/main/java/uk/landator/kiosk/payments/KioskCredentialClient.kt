package uk.landator.kiosk.payments

import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import org.json.JSONObject
import uk.landator.kiosk.BuildConfig

/**
 * Fetches the terminal credentials the kiosk needs to take a card payment.
 */
object KioskCredentialClient {

    private const val TAG = "NorthgateCredentials"

    private const val CONNECT_TIMEOUT_MS = 15_000
    private const val READ_TIMEOUT_MS = 20_000

    /** Empty JSON object sent as the POST body. */
    private const val REQUEST_BODY = "{}"

    /**
     * @throws ApiException for anything the server rejected or that made the
     *   request impossible. Network-level failures are wrapped in it too, so
     *   the caller deals with exactly one failure type.
     */
    @Throws(ApiException::class)
    fun fetch(deviceToken: String): JSONObject {
        var connection: HttpURLConnection? = null
        try {
            connection = (URL(BuildConfig.CONNECTION_TOKEN_URL).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                doOutput = true
                useCaches = false
                // A 3xx reply is not followed, so it surfaces as an ApiException with reason
                // request_failed.
                instanceFollowRedirects = false
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("x-device-token", deviceToken)
                setRequestProperty("User-Agent", "NorthgateKiosk/${BuildConfig.VERSION_NAME} (Android)")
            }

            connection.outputStream.use { it.write(REQUEST_BODY.toByteArray(StandardCharsets.UTF_8)) }

            val status = connection.responseCode
            val body = readBody(connection, status)

            if (status !in 200..299) {
                throw ApiException(status, errorMessage(body, status))
            }

            return try {
                // An empty 2xx body fails to parse here too, and is reported with the real status,
                // not 0.
                JSONObject(body)
            } catch (t: Throwable) {
                throw ApiException(status, "The server sent something we could not read.", t)
            }
        } catch (e: ApiException) {
            // ApiException is itself an IOException, so without this rethrow the catch-all below
            // would rewrap it as a status-0 network error.
            throw e
        } catch (t: Throwable) {
            // Any other failure is reported as the server being unreachable.
            Log.w(TAG, "credential request failed", t)
            throw ApiException(0, "Could not reach NorthgatePay. Check the tablet's internet connection.", t)
        } finally {
            // Runs on every path, including rethrown failures.
            connection?.disconnect()
        }
    }

    @Throws(IOException::class)
    private fun readBody(connection: HttpURLConnection, status: Int): String {
        // Non-2xx replies are read from errorStream, which can be null; that case yields an empty
        // body rather than a failure.
        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
        return stream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() }.orEmpty()
    }

    private fun errorMessage(body: String, status: Int): String {
        // A non-JSON body or a blank "error" field falls back to the status-based text.
        val fromServer = runCatching { JSONObject(body).optString("error") }.getOrNull()
        if (!fromServer.isNullOrBlank()) return fromServer
        return when (status) {
            401 -> "This tablet is no longer paired. Pair it again from the kiosk screen."
            404 -> "This mosque is not active."
            else -> "The server rejected the request (HTTP $status)."
        }
    }

    /** A request the server refused, or that never reached it. */
    class ApiException(
        val statusCode: Int,
        message: String,
        cause: Throwable? = null,
    ) : IOException(message, cause) {
        /** Stable slug naming the kind of failure. */
        val reason: String = when {
            // fetch uses 0 for failures that got no HTTP response.
            statusCode == 0 -> "network_error"
            statusCode == 401 -> "device_token_rejected"
            statusCode == 404 -> "mosque_not_found"
            statusCode == 409 -> "stripe_not_ready"
            statusCode in 500..599 -> "server_error"
            else -> "request_failed"
        }
    }
}
