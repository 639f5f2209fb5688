/*
 * Tests RequestInterceptor on a real OkHttp chain and Repository's mapping of answers to Result.
 * send places RequestInterceptor in front of a final interceptor. That final interceptor records
 * the request that reached it, then either throws the given failure or answers 200 with an empty
 * body. This lets the tests see both the rewritten request and the response the interceptor builds
 * from a failure. The stored base URL and token, kept in PrefsManager, control the host swap and
 * the Authorization header.
 */
package com.synolor.arke.app.network

import com.synolor.arke.app.bean.MumbleNode
import com.synolor.arke.app.utils.PrefsManager
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.HttpException

/** RequestInterceptor's host swap and error codes, and how Repository maps answers to Result. */
@RunWith(RobolectricTestRunner::class)
class NetworkRulesTest {
    private val prefs = PrefsManager(RuntimeEnvironment.getApplication())

    /** Sends [url] through RequestInterceptor to a next link that throws [failure] or answers 200; returns what reached it and the response. */
    private fun send(url: String, failure: Exception? = null): Pair<Request, Response> {
        var seen: Request? = null
        // The recording interceptor is added after RequestInterceptor, so it sees the request as
        // RequestInterceptor rewrote it.
        val client = OkHttpClient.Builder().addInterceptor(RequestInterceptor()).addInterceptor { chain ->
            seen = chain.request()
            if (failure != null) throw failure
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body("".toResponseBody(null)).build()
        }.build()
        val response = client.newCall(Request.Builder().url(url).build()).execute()
        // The request is recorded before any failure is thrown, so it is set in every case where
        // RequestInterceptor passes the call on.
        return seen!! to response
    }

    @Test
    fun storedDomainReplacesTheHostExceptForTheUpdateCheck() {
        prefs.token = "t1"
        prefs.baseUrl = "https://arke.test"
        // The stored domain replaces the host while the path is kept, and the stored token is sent
        // as a Bearer header.
        val (login, _) = send("https://server.example/api-login")
        assertEquals("https://arke.test/api-login", login.url.toString())
        assertEquals("Bearer t1", login.header("Authorization"))
        // The update-check path keeps its own host even though a domain is stored.
        assertEquals("server.example", send("https://server.example/api-app-update").first.url.host)
        prefs.baseUrl = "arke.test/api" // not a bare host: a network error
        assertThrows(IOException::class.java) { send("https://server.example/api-login") }
        prefs.baseUrl = ""
        // With an empty stored domain, the host becomes "api.example".
        assertEquals("api.example", send("https://server.example/api").first.url.host)
    }

    @Test
    fun failuresBecomeCode999WithTheirMessage() {
        // Timeouts, unknown hosts and other IO errors each get a fixed message. Other exceptions
        // keep their own message, as "closed" does here.
        val expected = listOf(
            SocketTimeoutException() to "Timeout - Please check your internet connection.",
            UnknownHostException() to "Unable to make a connection. Please check your internet connection.",
            IOException("reset") to "Server is unreachable, please try again later.",
            IllegalStateException("closed") to "closed")
        for ((failure, message) in expected) {
            val response = send("https://server.example/api", failure).second
            // A failure becomes a response with code 999 instead of an exception thrown to the
            // caller.
            assertEquals(999, response.code)
            assertEquals(message, response.message)
        }
    }

    @Test
    fun unreachableHostIsAnErrorAndARefusalWithNonZeroRcIsStillAnAnswer() = runBlocking {
        prefs.baseUrl = "nowhere.invalid"
        val unreachable = Repository.getServer()
        assertFalse(unreachable.isOK)
        // An unreachable host yields a Result that is not OK, whose error is an HttpException with
        // code 999.
        assertEquals(999, (unreachable.error as HttpException).code())
        prefs.baseUrl = "arke.test"
        val refused = Repository.getServer() // no token: the platform answers rc 102
        // A refusal still counts as an answer: the Result is OK and its data carries the
        // platform's rc (102 here).
        assertTrue(refused.isOK)
        assertEquals(102, (refused.data as MumbleNode).rc)
        // A Success with null data is not OK.
        assertFalse(Result.Success(null).isOK)
    }
}
