/*
 * Describes one SOS entry, where all eight fields, coordinates included, are nullable strings.
 */
package com.synolor.arke.app.bean

data class SosStatus(
    var channel:String?,
    var display_name:String?,
    var id:String?,
    var lat:String?,
    var lng:String?,
    var mtime:String?,
    var status:String?,
    var uid:String?
)
