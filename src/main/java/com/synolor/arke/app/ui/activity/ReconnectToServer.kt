/*
 * Connects to a server at once on the first attempt; retries first wait in proportion to
 * errorTimes and show a reconnecting or disconnected status.
 */
package com.synolor.arke.app.ui.activity

import android.graphics.Color

import com.synolor.arke.R
import com.synolor.arke.app.utils.LauUtil

import kotlinx.coroutines.delay

import se.lublin.humla.model.Server

suspend fun MumlaActivity.reconnectToServer(isFirst: Boolean, server: Server, from: String) {
    // Only retries wait and show a status message; the first attempt connects right away
    if (!isFirst) {
        // With errorTimes of 3 the wait is 6000 ms; an errorTimes of zero gives no wait.
        delay(errorTimes * 2000L)

        if (LauUtil.isNetworkAvailable(this@reconnectToServer)) {
            showErrorMsg(getString(R.string.prompt_reconnecting))
        } else {
            showErrorMsg(getString(R.string.prompt_disconnected), Color.RED)
        }
    }

    val serviceBinder = mService
    if (serviceBinder == null) {
        connect(server, from)
        return
    }
    // A service that is connected or already reconnecting is left alone.
    if (!serviceBinder.isConnected)
        if (!serviceBinder.isReconnecting) connect(server, from)
}
