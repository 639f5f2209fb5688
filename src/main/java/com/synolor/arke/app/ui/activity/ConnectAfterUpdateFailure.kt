/*
 * Reconnects to a server, labelling the attempt as an update-connection failure.
 */
package com.synolor.arke.app.ui.activity

import se.lublin.humla.model.Server

suspend fun MumlaActivity.connectAfterUpdateFailure(server: Server) {
    connectToServer(server, "update connection failed")
}
