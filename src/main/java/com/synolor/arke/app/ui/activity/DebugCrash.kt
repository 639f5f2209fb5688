/*
 * Suspends three seconds, then throws a RuntimeException from the calling coroutine.
 */
package com.synolor.arke.app.ui.activity

import kotlinx.coroutines.delay

suspend fun MumlaActivity.debugCrash() {
    delay(3000)
    throw RuntimeException("123", Throwable())
}
