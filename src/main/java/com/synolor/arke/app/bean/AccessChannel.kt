/*
 * Response holding a code, a message and a nullable list of channel id, name and alias entries.
 */
package com.synolor.arke.app.bean

data class AccessChannel(
    var rc: Int?,
    var msg: String?,
    var data: List<Data>?
) {

    data class Data(
        var channelId: String?,
        var channelName: String?,
        var channelAlias: String?
    )
}
