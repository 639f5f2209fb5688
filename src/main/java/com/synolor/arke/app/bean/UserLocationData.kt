package com.synolor.arke.app.bean

/**
 * Coordinates are nullable Strings, as in SosStatus; callers parse them.
 */
data class UserLocationData(
    var display_name: String?,
    var lat: String?,
    var lng: String?
)
