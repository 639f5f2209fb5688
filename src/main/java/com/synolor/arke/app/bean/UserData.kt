/*
 * Gson fills user_id from the JSON key id, and conf holds this user's settings.
 */
package com.synolor.arke.app.bean

import com.google.gson.annotations.SerializedName

data class UserData(
    var account: String?,
    var conf: UserConf?,
    var display_name: String?,
    @SerializedName("id")
    var user_id: String?
)
