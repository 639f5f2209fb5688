/*
 * Reconnects to a server, labelling the attempt as a network change.
 */
package com.synolor.arke.app.ui.activity

import se.lublin.humla.model.Server

suspend fun MumlaActivity.connectOnNetworkChange(server: Server) {
    connectToServer(server, "network change")
}
