/*
 * Mutable pair of latitude and longitude doubles, with no range checking.
 */
package com.synolor.arke.app.bean

data class LatLong(var lat: Double, var lng: Double)
