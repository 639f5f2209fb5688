/*
 * Fetches a file with Retrofit over an OkHttp client built for each call. The client's interceptor
 * wraps every response body in ProgressBody. As the caller reads the returned body, ProgressBody
 * counts the bytes and calls onDownloadUpdate each time the whole-number percentage changes.
 * download runs the call synchronously and hands back the Response, so deciding between success
 * and error is up to the caller.
 */
package com.synolor.arke.app.download

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.buffer
import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * Downloads a file. The body is streamed, and reading it reports the percentage read to the
 * listener (only when the server sends the length).
 */
class DownloadService(private val listener: DownloadListener) {

    private interface DownloadApi {
        @Streaming
        @GET
        fun download(@Url url: String): Call<ResponseBody>
    }

    /**
     * Blocking: call it off the main thread.
     */
    fun download(url: String): Response<ResponseBody> {
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val response = chain.proceed(chain.request())
            // A response without a body passes through unwrapped.
            val body = response.body ?: return@addInterceptor response
            response.newBuilder().body(ProgressBody(body, listener)).build()
        }.build()
        // Retrofit needs a base URL ending in a slash, so the base is the url's scheme, host and
        // port followed by /. The @Url argument then supplies the full target. A malformed url
        // makes toHttpUrl throw IllegalArgumentException.
        return Retrofit.Builder().baseUrl(url.toHttpUrl().resolve("/")!!).client(client).build()
            .create(DownloadApi::class.java).download(url).execute()
    }

    private class ProgressBody(private val body: ResponseBody, private val listener: DownloadListener) : ResponseBody() {
        private val source: BufferedSource = object : ForwardingSource(body.source()) {
            var bytesRead = 0L
            // Starting at -1 makes the first read report once, even at 0%.
            var lastPercent = -1

            override fun read(sink: Buffer, byteCount: Long): Long {
                val count = super.read(sink, byteCount)
                // super.read returns -1 at the end of the stream, and that value must not be added
                // to the count.
                if (count > 0) bytesRead += count
                val total = body.contentLength()
                if (total > 0) {
                    // Gives a whole-number percent: 512 of 2048 bytes gives 25. When the length is
                    // unknown (contentLength -1) or 0, nothing is reported.
                    val percent = (bytesRead * 100 / total).toInt()
                    if (percent != lastPercent) {
                        lastPercent = percent
                        listener.onDownloadUpdate(percent)
                    }
                }
                return count
            }
        }.buffer()

        override fun contentType() = body.contentType()

        override fun contentLength() = body.contentLength()

        override fun source() = source
    }
}
