/*
 * Lazy log-message supplier; invoking it yields a fixed string.
 */
package com.synolor.arke.app.ui.activity

object OnSharedPreferenceChangedLog : () -> String {
    override fun invoke() = "onSharedPreferenceChanged(): recreate()"
}
