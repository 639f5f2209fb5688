/*
 * Suspending wrapper that closes the given One2OneDialog through its dismiss call.
 */
package com.synolor.arke.app.ui.activity

import com.synolor.arke.app.ui.custom.One2OneDialog

suspend fun dismissOne2OneDialog(dialog: One2OneDialog) {
    dialog.dismiss()
}
