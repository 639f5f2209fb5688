/*
 * Lazy log-message supplier that embeds an update-check response via its string form.
 */
package com.synolor.arke.app.ui.activity

import com.synolor.arke.app.bean.UpdateOnline

class UpdateCheckLog(private val response: UpdateOnline): () -> String {
    override fun invoke(): String {
        return "checking: ${response}"
    }
}
