package com.synolor.arke.app.network

import com.synolor.arke.App
import com.synolor.arke.app.utils.PrefsManager
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import okhttp3.Interceptor
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.internal.http2.ConnectionShutdownException

class RequestInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        // Token and base URL are read again on every request, so changes take effect on the next
        // call.
        val prefs = PrefsManager(App.appContext)
        val request = chain.request()
        val builder = request.newBuilder()
        builder.addHeader("Authorization", "Bearer " + prefs.getToken())
        val baseUrl = prefs.getBaseUrl()
        // Only the host is swapped, so the stored value must be a bare host. An invalid one fails
        // the call with an IOException, as a network error. The update path always keeps the
        // built-in host.
        if (baseUrl.isNotEmpty() && !request.url.encodedPath.contains("api-app-update")) {
            // The stored base URL replaces only the host of the request
            val host = prefs.getBaseUrl()
            try {
                builder.url(request.url.newBuilder().host(host).build())
            } catch (e: IllegalArgumentException) {
                throw IOException(e.message, e)
            }
        }
        val newRequest = builder.build()

        // Every exception from the call is turned into a response, so the failure reaches Retrofit
        // as an HTTP error instead of a network exception.
        return try {
            chain.proceed(newRequest)
        } catch (t: Exception) {
            // These specific types extend IOException and must be tested before it. A null message
            // becomes the text "null".
            @Suppress("MaxLineLength", "ConstantConditionIf")
            val strMsg = if (t is SocketTimeoutException) "Timeout - Please check your internet connection." else if (t is UnknownHostException) "Unable to make a connection. Please check your internet connection." else if (t is ConnectionShutdownException) "Connection shutdown. Please check your internet connection." else if (t is IOException) "Server is unreachable, please try again later." else if (t is IllegalStateException) t.message.toString() else t.message.toString()
            // Code 999 is outside 2xx, so Retrofit's suspend calls throw HttpException with that
            // code.
            Response.Builder().request(newRequest)
                .protocol(Protocol.HTTP_1_1).code(999).message(strMsg)
                .body("".toResponseBody(null)).build()
        }
    }
}
