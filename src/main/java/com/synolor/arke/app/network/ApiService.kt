/*
 * Declares the app's HTTP API as a Retrofit interface, plus a factory that builds it. Login posts
 * credentials to its own path, and the update check posts an empty body to another. Every other
 * call posts a form to one shared path, where the fields c and a pick the server action and v
 * defaults to 1. Device fields default from Build, and Gson decodes each JSON reply into a
 * nullable bean.
 */
package com.synolor.arke.app.network

import android.os.Build
import com.synolor.arke.app.bean.AccessChannel
import com.synolor.arke.app.bean.DownloadBean
import com.synolor.arke.app.bean.LoginUser
import com.synolor.arke.app.bean.MumbleNode
import com.synolor.arke.app.bean.Simple
import com.synolor.arke.app.bean.UpdateOnline
import com.synolor.arke.app.bean.UserLocation
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * RequestInterceptor keeps the built-in host by matching the literal text api-app-update in the
 * request path, so changing this value alone would let a stored base URL redirect the update
 * check.
 */
internal const val API_PATH_APP_UPDATE = "api-app-update"
internal const val API_PATH_LOGIN = "api-login"
/**
 * Shared by every c/a form call: uploadException and getUserChannels both post to /api and differ
 * only in their c and a fields.
 */
internal const val API_PATH_APP_SERVER = "api"

/**
 * Each method suspends, so it must be called from a coroutine. A non-2xx reply surfaces as
 * Retrofit's HttpException rather than a return value, and that includes the code 999 response
 * RequestInterceptor builds when the network call throws.
 */
interface ApiService {

    companion object {
        /**
         * Lets callers write ApiService(). Every call builds a new Retrofit and, through
         * systemTrustClient, a new OkHttpClient. RequestInterceptor replaces this host with any
         * stored base URL, except for the update check.
         */
        operator fun invoke(): ApiService = NetworkManager.run {
            Retrofit
                .Builder()
                .baseUrl("https://server.example")
                .client(systemTrustClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build().create(ApiService::class.java)
        }
    }

    /**
     * Form-encoded, so loginName, loginPWD and action travel in the POST body; action is login
     * unless the caller passes another.
     */
    @FormUrlEncoded
    @POST(API_PATH_LOGIN)
    suspend fun login(
        @Field("loginName") name: String,
        @Field("loginPWD") password: String,
        @Field("action") action: String = "login"
    ): LoginUser?

    @POST(API_PATH_APP_UPDATE)
    suspend fun checkUpdate(): DownloadBean?

    @FormUrlEncoded
    @POST(API_PATH_APP_SERVER)
    suspend fun uploadException(
        @Field("c") c: String = "appException",
        @Field("a") a: String = "upload",
        @Field("mtype") model: String = Build.MODEL,
        @Field("brand") brand: String = Build.BRAND,
        @Field("platform") platform: String = "Android",
        @Field("os_version") os_version: String = Build.VERSION.RELEASE,
        @Field("app_version") app_version: String,
        @Field("exception") exception: String,
        @Field("v") v: Int = 1
    ): Simple?

    /**
     * Update Location
     */
    @FormUrlEncoded
    @POST(API_PATH_APP_SERVER)
    suspend fun updateUserLocation(
        @Field("c") c: String = "location",
        @Field("a") a: String = "update",
        @Field("channel") channel: Int,
        @Field("lat") lat: Double,
        @Field("lng") lng: Double,
        @Field("status") status: Int,
        @Field("v") v: Int = 1
    ): Simple?

    /**
     * Update user connection server
     */
    @FormUrlEncoded
    @POST(API_PATH_APP_SERVER)
    suspend fun updateUserConnection(
        @Field("c") c: String = "userOnline",
        @Field("a") a: String = "update",
        @Field("code") code: String = "",
        @Field("getConf") getConf: Int = 1,
        @Field("v") v: Int = 1
    ): UpdateOnline?

    /**
     * Update USer Conf to server
     */
    @FormUrlEncoded
    @POST(API_PATH_APP_SERVER)
    suspend fun updateUserConf(
        @Field("c") c: String = "user",
        @Field("a") a: String = "updateConf",
        @Field("conf_key") conf_key: String,
        @Field("conf_value") conf_value: String,
        @Field("notify") notify: Int = 0,
        @Field("v") v: Int = 1
    ): Simple?

    /**
     * Get user's servers
     */
    @FormUrlEncoded
    @POST(API_PATH_APP_SERVER)
    suspend fun getMumbleServers(
        @Field("c") c: String = "server",
        @Field("a") a: String = "getUserServer",
        @Field("v") v: Int = 1
    ): MumbleNode?

    /**
     * Get channel list
     */
    @FormUrlEncoded
    @POST(API_PATH_APP_SERVER)
    suspend fun getUserChannels(
        @Field("c") c: String = "channel",
        @Field("a") a: String = "getListByUser",
        @Field("v") v: Int = 1
    ): AccessChannel?

    /**
     * Get locations
     */
    @FormUrlEncoded
    @POST(API_PATH_APP_SERVER)
    suspend fun getUserLocations(
        @Field("c") c: String = "location",
        @Field("a") a: String = "getList",
        @Field("sos") sos: String = "",
        @Field("channel") channel: Int,
        @Field("v") v: Int = 1
    ): UserLocation?

}
