package com.garvomex.android.trustyhttp

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import java.net.InetAddress
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** GET and POST, through TrustHttpPackage as React Native loads it, against a self-signed server. */
@RunWith(RobolectricTestRunner::class)
class TrustyHttpModuleTest {
    private val server = MockWebServer().apply {
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build()
        useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        start(InetAddress.getByName("127.0.0.1"), 0)
    }
    private val url = "https://127.0.0.1:${server.port}/status"

    private class Settled : CompletableFuture<Any?>(), Promise {
        override fun resolve(value: Any?) { complete(value.toString()) }
        override fun reject(message: String) { complete("rejected: $message") }
        /**
         * The exception is kept unconverted so getRejectsWithTheExceptionWhenNothingAnswers can
         * check its type.
         */
        override fun reject(throwable: Throwable) { complete(throwable) }
    }

    private fun module(): TrustyHttpModule {
        val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
        val packaged = TrustHttpPackage()
        // The package must offer no view managers and exactly one native module, since single()
        // throws otherwise.
        assertTrue(packaged.createViewManagers(context).isEmpty())
        return packaged.createNativeModules(context).single() as TrustyHttpModule
    }

    private fun headers() = Arguments.createMap().apply { putString("Authorization", "Bearer abc") }

    @After
    fun stop() = server.shutdown()

    @Test
    fun getResolvesStatusAndBodyForAnyAnswerAndSendsTheHeaders() {
        val module = module()
        assertEquals("TrustHttp", module.name)
        server.enqueue(MockResponse().setBody("ok"))
        // Queued responses are served in order, and the 404 is expected to resolve with its status
        // and body rather than reject.
        server.enqueue(MockResponse().setResponseCode(404).setBody("missing"))

        val found = Settled().also { module.doGetRequest(url, headers(), it) }
        assertEquals("{statusCode=200, body=ok}", found.get(10, TimeUnit.SECONDS))
        val request = server.takeRequest()
        assertEquals("GET", request.method)
        assertEquals("Bearer abc", request.getHeader("Authorization"))

        // Passing null for the headers is accepted.
        val missing = Settled().also { module.doGetRequest(url, null, it) }
        assertEquals("{statusCode=404, body=missing}", missing.get(10, TimeUnit.SECONDS))
    }

    @Test
    fun getRejectsWithTheExceptionWhenNothingAnswers() {
        // With the server stopped nothing answers at the port, so the module passes the
        // IOException itself to reject.
        server.shutdown()
        val failed = Settled().also { module().doGetRequest(url, null, it) }
        assertTrue(failed.get(10, TimeUnit.SECONDS) is java.io.IOException)
    }

    @Test
    fun postSendsJsonAndResolves() {
        server.enqueue(MockResponse().setResponseCode(201).setBody("made"))
        val posted = Settled().also { module().doPostRequest(url, headers(), "{\"a\":1}", 5000, it) }
        assertEquals("{statusCode=201, body=made}", posted.get(10, TimeUnit.SECONDS))
        val request = server.takeRequest()
        assertEquals("POST", request.method)
        assertEquals("{\"a\":1}", request.body.readUtf8())
        // The body goes out as JSON with a UTF-8 charset.
        assertEquals("application/json; charset=utf-8", request.getHeader("Content-Type"))
        assertEquals("Bearer abc", request.getHeader("Authorization"))
    }

    @Test
    fun postRejectsWithRequestFailedPastItsTimeout() {
        // The 3-second headers delay outlasts the timeout of 300 passed below, so the module
        // rejects with the fixed message "request failed" rather than the exception.
        server.enqueue(MockResponse().setHeadersDelay(3, TimeUnit.SECONDS))
        val late = Settled().also { module().doPostRequest(url, null, "{}", 300, it) }
        assertEquals("rejected: request failed", late.get(10, TimeUnit.SECONDS))
    }
}
