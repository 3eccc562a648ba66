/*
 * Checks OkHttpEngine against a JDK HttpServer on a local free port. /login sets one live cookie
 * and one expired cookie, /echo returns the Cookie header it received, and /big sends 4096 bytes.
 * Each engine() call builds a new engine on the same preferences-backed cookie store, which is how
 * persistence across engines is tested.
 */
package com.telviza.xiaoxiaoshuo8.net

import com.sun.net.httpserver.HttpServer
import com.telviza.xiaoxiaoshuo8.core.AppError
import com.telviza.xiaoxiaoshuo8.core.AppException
import com.telviza.xiaoxiaoshuo8.data.local.PrefsCookieStore
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OkHttpEngineTest {
    private lateinit var server: HttpServer
    private lateinit var origin: String
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        // Port 0 lets the system pick a free port; origin is built from the port actually bound.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/login") { ex ->
            ex.responseHeaders.add("Set-Cookie", "auth=abc; Path=/; Max-Age=3600")
            // Max-Age=0 expires this cookie at once, so it must not be stored or sent.
            ex.responseHeaders.add("Set-Cookie", "old=gone; Path=/; Max-Age=0")
            ex.sendResponseHeaders(200, -1); ex.close()
        }
        server.createContext("/echo") { ex ->
            val body = ex.requestHeaders.getFirst("Cookie").orEmpty().toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.write(body); ex.close()
        }
        server.createContext("/big") { ex ->
            ex.sendResponseHeaders(200, 4096); ex.responseBody.write(ByteArray(4096)); ex.close()
        }
        server.start()
        origin = "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun stop() = server.stop(0)

    private fun engine() = OkHttpEngine(PrefsCookieStore(app, 0), File(app.cacheDir, "http"))

    @Test
    fun sessionCookiesSurviveANewEngine() {
        engine().get("$origin/login", ReqOptions())
        // A new engine on the same prefs (as after a restart) sends the stored cookie; the expired one is gone.
        assertEquals("auth=abc", engine().get("$origin/echo", ReqOptions()).text())
    }

    @Test
    fun failuresBecomeAppErrors() {
        // Binding port 0 and closing the socket gives a port that nothing listens on, so the
        // connection is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertEquals(AppError.Network, errorOf { engine().get("http://127.0.0.1:$closedPort/", ReqOptions()) })
        // The body is 4096 bytes against a limit of 1024, so the error carries the limit.
        assertEquals(AppError.ResponseTooLarge(1024), errorOf { engine().get("$origin/big", ReqOptions(maxBytes = 1024)) })
        val file = File(app.cacheDir, "big.bin")
        // The same oversized body, fetched as a download, must fail and must not leave a partial
        // file behind.
        errorOf { engine().downloadToFile("$origin/big", file, 1024, ReqOptions()) { _, _ -> } }
        assertTrue("a refused download leaves no partial file", !file.exists())
    }

    /**
     * Returns the AppError from the block, or fails the test if the block returns normally or
     * throws anything else.
     */
    private fun errorOf(block: () -> Unit): AppError {
        try {
            block()
        } catch (e: AppException) {
            return e.error
        }
        fail("no AppException")
        // fail() never returns, but Kotlin cannot tell, so this throw gives the function an end of
        // type Nothing.
        throw AssertionError()
    }
}
