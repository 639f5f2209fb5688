/*
 * Holds a code and message with user location points, split into all, green, gray and SOS lists,
 * plus a list of SOS strings.
 */
package com.synolor.arke.app.bean

data class UserLocation(
    var rc: Int,
    var msg: String,
    var data: List<UserLocationData>,
    var data_green: List<UserLocationData>,//绿色点
    var data_gray: List<UserLocationData>,//灰色点
    var data_sos: List<UserLocationData>,//sos
    var data_sos_arr: List<String>  //sos
)
