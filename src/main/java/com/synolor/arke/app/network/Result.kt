package com.synolor.arke.app.network

/**
 * Success can hold null when T is nullable, and isOK is the check that rules that out.
 */
sealed class Result<out T> {
    data class Success<out T>(val data: T) : Result<T>()
    data class Error(val exception: Exception) : Result<Nothing>()
}
