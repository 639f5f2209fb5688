/*
 * Carries just a required status code and an optional message.
 */
package com.synolor.arke.app.bean

data class Simple (
    var rc:Int,
    var msg:String?
)
