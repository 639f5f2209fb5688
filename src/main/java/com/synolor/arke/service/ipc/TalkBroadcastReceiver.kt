package com.synolor.arke.service.ipc

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.synolor.arke.service.MumlaService

/**
 * Registered by the service for "com.synolor.mumla.action.TALK" while connected; each broadcast
 * toggles talking.
 */
class TalkBroadcastReceiver(private val service: MumlaService) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (!service.isConnected) return
        val session = service.HumlaSession()
        session.setTalkingState(!session.isTalking())
    }
}
