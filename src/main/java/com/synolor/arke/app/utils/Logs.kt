package com.synolor.arke.app.utils

import android.util.Log

/**
 * Logs the supplied message at error level under the app's tag.
 */
fun _e(message: () -> String) {
    Log.e("Arke", message())
}
