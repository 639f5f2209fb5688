/*
 * Pairs a required status code with an optional message, config, user data, list and flag.
 */
package com.synolor.arke.app.bean

data class UpdateOnline(
    var rc:Int,
    var msg:String?,
    var conf:UserConf?,
    var u_data:UserData?,
    var conf_list:UserList?,
    var flag:Int?,
    var flag_desc:String?
)
