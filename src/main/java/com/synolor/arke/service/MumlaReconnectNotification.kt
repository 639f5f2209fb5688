/*
 * Posts the disconnection notification and routes its actions back to the listener. The companion
 * show creates an instance and posts it. Posting first hides whichever instance is listening,
 * which unregisters its receiver and cancels notification 2, and then registers this instance's
 * receiver. The single button is cancel while reconnecting and connect otherwise. Swiping the
 * notification away sends the delete broadcast, which hides this instance before the listener
 * hears of it.
 */
package com.synolor.arke.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

import androidx.core.app.NotificationCompat

import com.synolor.arke.R

/**
 * Tells of a lost connection with its error (id 2). While the service reconnects by itself it
 * offers cancel, else reconnect; dismissing it is told to the listener. Only the notification
 * last shown listens.
 */
class MumlaReconnectNotification private constructor(
    private val context: Context,
    private val listener: OnActionListener
) {
    interface OnActionListener {
        fun onReconnectNotificationDismissed()
        fun reconnect()
        fun cancelReconnect()
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                ACTION_DISMISS -> {
                    // Hiding first unregisters the receiver and cancels the notification before
                    // the listener runs.
                    hide()
                    listener.onReconnectNotificationDismissed()
                }
                ACTION_RECONNECT -> listener.reconnect()
                ACTION_CANCEL -> listener.cancelReconnect()
            }
        }
    }

    /**
     * Cancelling runs even for an instance that no longer listens, so any notification under id 2
     * is removed.
     */
    fun hide() {
        if (listening === this) {
            context.unregisterReceiver(receiver)
            listening = null
        }
        context.notificationManager().cancel(NOTIFICATION_ID)
    }

    private fun show(message: String, isReconnecting: Boolean) {
        // Only one instance listens at a time. Hiding the previous one unregisters its receiver
        // and cancels its notification before this one takes over.
        listening?.hide()
        val filter = IntentFilter().apply {
            addAction(ACTION_DISMISS)
            addAction(ACTION_RECONNECT)
            addAction(ACTION_CANCEL)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
        listening = this

        // The same channel LauUtil.sendNotification posts to.
        val channelId = context.getString(R.string.app_name)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.notificationManager().createNotificationChannel(
                NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.logo_arke)
            .setContentTitle(context.getString(R.string.mumlaDisconnected))
            .setTicker(message)
            .setContentText(message)
            .setDeleteIntent(context.broadcast(ACTION_DISMISS))
        if (isReconnecting) {
            // Icon 0 gives an action without an icon.
            builder.addAction(0, context.getString(R.string.cancel), context.broadcast(ACTION_CANCEL))
        } else {
            builder.addAction(0, context.getString(R.string.connect), context.broadcast(ACTION_RECONNECT))
        }
        context.notificationManager().notify(NOTIFICATION_ID, builder.build())
    }

    companion object {
        private const val NOTIFICATION_ID = 2
        private const val ACTION_DISMISS = "com.synolor.arke.action.RECONNECT_DISMISSED"
        private const val ACTION_RECONNECT = "com.synolor.arke.action.RECONNECT"
        private const val ACTION_CANCEL = "com.synolor.arke.action.CANCEL_RECONNECT"

        /**
         * Shared across instances, like the field in the connection notification, so one receiver
         * at most is registered.
         */
        private var listening: MumlaReconnectNotification? = null

        fun show(context: Context, message: String, isReconnecting: Boolean, listener: OnActionListener) =
            MumlaReconnectNotification(context, listener).apply { show(message, isReconnecting) }
    }
}
