/*
 * Wraps an outcome as Success with data or as Error with an exception. The accessors cast without
 * checking, so test isOK before reading data.
 */
package com.synolor.arke.app.network

sealed class Result<out T> {
    data class Success<out T>(val data: T) : Result<T>()
    data class Error(val exception: Exception) : Result<Nothing>()
}

val Result<*>.isOK: Boolean
    get() = this is Result.Success && this.data != null

/**
 * On an Error this cast throws ClassCastException.
 */
fun <T> Result<T>.data(): T = (this as Result.Success<T>).data

val <T> Result<T>.data: T
    get() = data()

fun Result<*>.error(): Exception = (this as Result.Error).exception

val Result<*>.error: Exception
    get() = error()

fun Result<*>.errorPrint() {
    (this as Result.Error).exception.printStackTrace()
}

@JvmName("isOKCall") fun Result<*>.isOK() = isOK
