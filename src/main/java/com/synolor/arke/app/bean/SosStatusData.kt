/*
 * Holds non-null start and stop entry lists, each beside a string list.
 */
package com.synolor.arke.app.bean

data class SosStatusData (
    var start:List<SosStatus>,
    var start_arr:List<String>,
    var stop:List<SosStatus>,
    var stop_arr:List<String>
)
