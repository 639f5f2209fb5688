@file:JvmName("ApiServiceKt")

package com.synolor.arke.app.network

/**
 * RequestInterceptor matches this path as a literal string, so a rename here must be repeated
 * there, or update checks will start following the stored host.
 */
internal const val API_PATH_APP_UPDATE = "api-app-update"
internal const val API_PATH_LOGIN = "api-login"
internal const val API_PATH_APP_SERVER = "api"
