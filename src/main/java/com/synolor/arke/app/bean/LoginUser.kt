/*
 * Holds a login result: a status code defaulting to 0, two tokens, config and notice fields.
 */
package com.synolor.arke.app.bean

data class LoginUser (
    var rc:Int = 0,
    var msg:String?,
    var access_token:String?,
    var refresh_token:String?,
    var conf:UserConf?,
    var last_day_notify:Boolean?,
    var last_day_notify_msg:String?
)
