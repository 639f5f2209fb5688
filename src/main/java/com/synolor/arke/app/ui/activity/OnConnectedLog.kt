/*
 * Lazy log-message supplier; invoking it yields a fixed string.
 */
package com.synolor.arke.app.ui.activity

object OnConnectedLog : () -> String {
    override fun invoke(): String = "onConnected()"
}
