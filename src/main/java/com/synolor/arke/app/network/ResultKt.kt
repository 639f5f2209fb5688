@file:JvmName("ResultKt")

package com.synolor.arke.app.network

/**
 * False for Error and for a Success whose data is null.
 */
val Result<*>.isOK: Boolean
    get() = this is Result.Success && this.data != null

/**
 * Unchecked cast that throws ClassCastException on an Error, so test isOK or the type first.
 */
fun <T> Result<T>.data(): T = (this as Result.Success<T>).data

val <T> Result<T>.data: T
    get() = data()

/**
 * The same rule in reverse: throws ClassCastException on a Success.
 */
fun Result<*>.error(): Exception = (this as Result.Error).exception

val Result<*>.error: Exception
    get() = error()

fun Result<*>.errorPrint() {
    (this as Result.Error).exception.printStackTrace()
}

@JvmName("isOKCall") fun Result<*>.isOK() = isOK
