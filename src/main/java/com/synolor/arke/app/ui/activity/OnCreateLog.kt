/*
 * Lazy log-message supplier; invoking it yields a fixed string.
 */
package com.synolor.arke.app.ui.activity

object OnCreateLog : () -> String {
    override fun invoke(): String = "onCreate() Mumla"
}
