/*
 * Wraps optional SOS data with a message and a code defaulting to 0.
 */
package com.synolor.arke.app.bean

data class SosStatusList (
    var data:SosStatusData?,
    var msg:String?,
    var rc:Int = 0
)
