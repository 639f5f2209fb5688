/*
 * Supplies OkHttp clients and Retrofit services. okHttpClient is built once, with
 * RequestInterceptor and OkHttp's default TLS setup. Each read of systemTrustClient builds a fresh
 * client with a new TLS context whose trust manager hands every check to the platform's default
 * X509 trust manager. createSSLSocketFactory stores that trust manager in mMyTrustManager, which
 * the getter reads right after, so it must run first.
 */
package com.synolor.arke.app.network

import android.annotation.SuppressLint
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Network Manager class
 */
object NetworkManager {

    /**
     * Initiate OKHttpClient without trusting all ssl certificates
     */
    val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(RequestInterceptor())
        .build()

    /**
     * Initiate OKHttpClient with its own TLS socket factory backed by the platform trust store
     */
    @get:SuppressLint("BadHostnameVerifier")
    val systemTrustClient: OkHttpClient
        get() {
            val builder = OkHttpClient.Builder().addInterceptor(RequestInterceptor())
            val sslSocketFactory = createSSLSocketFactory()

            // If no factory could be made, the builder keeps OkHttp's default TLS setup. Whenever
            // the factory exists, mMyTrustManager holds the trust manager it was initialised with.
            if (sslSocketFactory != null && mMyTrustManager != null) {
                builder.sslSocketFactory(sslSocketFactory, mMyTrustManager!!)
            }

            return builder.build()
        }

    /**
     * Create a Retrofit service
     */
    inline fun <reified T : Any> create(baseUrl: String): T {
        // The caller supplies the base URL, and RequestInterceptor may still replace its host.
        // Each call builds a new client and Retrofit.
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(systemTrustClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build().create(T::class.java)
    }

    /**
     * Written by each createSSLSocketFactory call and read straight after in the systemTrustClient
     * getter.
     */
    private var mMyTrustManager: MyTrustManager? = null

    private fun createSSLSocketFactory(): SSLSocketFactory? {
        var ssfFactory: SSLSocketFactory? = null
        try {
            // If this constructor throws, the field keeps its earlier value. The failure is
            // printed, and null is returned.
            mMyTrustManager = MyTrustManager()
            val sc = SSLContext.getInstance("TLS")
            sc.init(null, arrayOf<TrustManager>(mMyTrustManager!!), SecureRandom())
            ssfFactory = sc.socketFactory
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ssfFactory
    }

    class MyTrustManager : X509TrustManager {
        private val defaultTrustManager: X509TrustManager =
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).run {
                // A null KeyStore makes the factory load the platform's default trusted
                // certificates.
                init(null as KeyStore?)
                // first() throws NoSuchElementException if no X509 trust manager is returned;
                // createSSLSocketFactory catches it.
                trustManagers.filterIsInstance<X509TrustManager>().first()
            }

        @Throws(CertificateException::class)
        override fun checkClientTrusted(
            chain: Array<X509Certificate>,
            authType: String
        ) = defaultTrustManager.checkClientTrusted(chain, authType)

        @Throws(CertificateException::class)
        override fun checkServerTrusted(
            chain: Array<X509Certificate>,
            authType: String
        ) = defaultTrustManager.checkServerTrusted(chain, authType)

        override fun getAcceptedIssuers(): Array<X509Certificate> {
            return defaultTrustManager.acceptedIssuers
        }
    }
}
