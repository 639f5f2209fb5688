/*
 * Humla observer that, when the connection drops, connects to the given server and then
 * unregisters itself, so it acts only once.
 */
package com.synolor.arke.app.ui.activity

import com.synolor.arke.service.IMumlaService

import se.lublin.humla.model.Server
import se.lublin.humla.util.HumlaException
import se.lublin.humla.util.HumlaObserver

class ServerDisconnectObserver(
    private val activity: MumlaActivity,
    private val server: Server,
    private val service: IMumlaService
) : HumlaObserver() {
    override fun onDisconnected(e: HumlaException) {
        activity.connectToServer(server, "other server")
        service.unregisterObserver(this)
    }
}
