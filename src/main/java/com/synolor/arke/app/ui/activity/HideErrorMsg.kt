/*
 * Hides a text view after two seconds, suspending the caller meanwhile.
 */
package com.synolor.arke.app.ui.activity

import android.widget.TextView

import com.synolor.arke.app.utils.hide

import kotlinx.coroutines.delay

suspend fun hideErrorMsg(view: TextView) {
    delay(2000)
    view.hide()
}
