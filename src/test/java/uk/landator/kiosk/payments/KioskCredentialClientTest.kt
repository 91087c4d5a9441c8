/*
 * Tests the kiosk's credential client against a local HTTP server instead of the real endpoint. A
 * URL handler for the whole process sends HTTPS requests for the configured endpoint host to that
 * server. Each test sets a reply through serve, calls fetch, then checks the parsed result or the
 * thrown ApiException, and the request the server recorded.
 */
package uk.landator.kiosk.payments

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.landator.kiosk.BuildConfig

@RunWith(RobolectricTestRunner::class)
class KioskCredentialClientTest {

    private fun serve(status: Int, body: String?) {
        // Replaces the shared reply for the next request. A length of -1 tells the server there is
        // no body, so a null body sends headers only.
        respond = { exchange ->
            val bytes = body?.toByteArray()
            exchange.sendResponseHeaders(status, bytes?.size?.toLong() ?: -1)
            bytes?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
    }

    @Test
    fun postsTheDeviceTokenAndReturnsTheJson() {
        serve(200, """{"secret":"pst_1"}""")
        assertEquals("pst_1", KioskCredentialClient.fetch("tok_1").getString("secret"))
        // The server's handler sets this before replying, so it holds the request that fetch just
        // made.
        val request = seen!!
        assertEquals("POST", request.requestMethod)
        // Only the path is compared, because the host and port are rewritten to the local server.
        assertEquals(URL(BuildConfig.CONNECTION_TOKEN_URL).path, request.requestURI.path)
        assertEquals("tok_1", request.requestHeaders.getFirst("x-device-token"))
        assertEquals("application/json", request.requestHeaders.getFirst("Content-Type"))
    }

    @Test
    fun refusalsCarryStatusReasonAndMessage() {
        serve(401, """{"error":"Device token revoked"}""")
        val rejected = assertThrows(KioskCredentialClient.ApiException::class.java) { KioskCredentialClient.fetch("tok_1") }
        assertEquals(401, rejected.statusCode)
        assertEquals("device_token_rejected", rejected.reason)
        assertEquals("Device token revoked", rejected.message)

        // A 500 with no body has no error text to show, so the reason and message are generic and
        // name the status.
        serve(500, null)
        val failed = assertThrows(KioskCredentialClient.ApiException::class.java) { KioskCredentialClient.fetch("tok_1") }
        assertEquals("server_error", failed.reason)
        assertEquals("The server rejected the request (HTTP 500).", failed.message)
    }

    @Test
    fun unreadableSuccessKeepsItsStatus() {
        serve(200, "<html>maintenance</html>")
        val unreadable = assertThrows(KioskCredentialClient.ApiException::class.java) { KioskCredentialClient.fetch("tok_1") }
        assertEquals(200, unreadable.statusCode)
        assertEquals("request_failed", unreadable.reason)
    }

    private companion object {
        /**
         * Volatile because the server's handler thread writes these values while the test thread
         * reads them.
         */
        @Volatile var respond: (HttpExchange) -> Unit = {}
        @Volatile var seen: HttpExchange? = null

        /** Serves on the loopback address; the URL handler below sends the app's endpoint host here. */
        val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { seen = it; respond(it) }
            start()
        }

        init {
            val target = URL(BuildConfig.CONNECTION_TOKEN_URL)
            // This URL is built before the factory is installed, so it keeps the JDK's default
            // HTTPS handler. URLs built against it reuse that handler and do not loop back into
            // this factory.
            val defaultHttps = URL("https://localhost/")
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null
                else object : URLStreamHandler() {
                    override fun openConnection(u: URL): URLConnection =
                        if (u.host == target.host) {
                            // Keeping u.file, the path and query, lets the server see the same
                            // path as the real endpoint.
                            URL("http", server.address.hostString, server.address.port, u.file).openConnection()
                        } else {
                            URL(defaultHttps, u.toString()).openConnection()
                        }
                }
            }
        }
    }
}
