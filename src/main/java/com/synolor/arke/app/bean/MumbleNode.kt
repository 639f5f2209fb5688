package com.synolor.arke.app.bean

/**
 * The user's voice servers; entry 0 is the default server and channel. data is a val, so a null
 * check on it lets callers index it.
 */
data class MumbleNode(
    var rc: Int,
    var msg: String?,
    val data: List<Server>?
) {

    data class Server(
        var id: Int,
        var hostname: String,
        var host: String,
        var port: String,
        var username: String,
        var password: String,
        var displayName: String?,
        var channel: String?,
        var channelAlias: String?
    )
}
