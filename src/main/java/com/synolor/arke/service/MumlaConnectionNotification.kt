/*
 * Builds and posts the ongoing connection notification and turns its action buttons back into
 * listener calls. The companion field listening holds the one instance whose receiver is
 * registered. createNotification moves that registration to the calling instance and unregisters
 * the previous one, and hide drops it. Ticker, content text and the actions flag are read only in
 * createNotification, so setter changes appear at the next show or createNotification. Each button
 * fires a broadcast limited to this package, which the receiver maps to mute, deafen or overlay.
 */
package com.synolor.arke.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

import androidx.core.app.NotificationCompat

import com.synolor.arke.R

/**
 * The service's foreground notification (id 1): ticker, content text and, when asked, the mute,
 * deafen and overlay actions. Each action is a broadcast this class receives and hands to the
 * listener. Only the notification last posted listens, so an action reaches the listener once.
 */
class MumlaConnectionNotification private constructor(
    private val context: Context,
    private var ticker: String,
    private var contentText: String,
    private val listener: OnActionListener
) {
    interface OnActionListener {
        fun onMuteToggled()
        fun onDeafenToggled()
        fun onOverlayToggled()
        fun onLogout()
    }

    /**
     * Off by default, so the notification has no buttons until setActionsShown(true).
     */
    private var actionsShown = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Any other action is ignored.
            when (intent.action) {
                ACTION_MUTE -> listener.onMuteToggled()
                ACTION_DEAFEN -> listener.onDeafenToggled()
                ACTION_OVERLAY -> listener.onOverlayToggled()
            }
        }
    }

    fun setCustomTicker(ticker: String) {
        this.ticker = ticker
    }

    fun setCustomContentText(contentText: String) {
        this.contentText = contentText
    }

    fun setActionsShown(actionsShown: Boolean) {
        this.actionsShown = actionsShown
    }

    fun show() {
        // Posting under the same id replaces the shown notification rather than adding one.
        context.notificationManager().notify(NOTIFICATION_ID, createNotification())
    }

    fun hide() {
        // unregisterReceiver throws for a receiver that is not registered, so only the owning
        // instance unregisters.
        if (listening === this) stopListening()
        context.notificationManager().cancel(NOTIFICATION_ID)
    }

    fun createNotification(): Notification {
        // Skipping this when already registered stops repeated builds from registering the
        // receiver twice.
        if (listening !== this) {
            listening?.stopListening()
            val filter = IntentFilter().apply {
                addAction(ACTION_MUTE)
                addAction(ACTION_DEAFEN)
                addAction(ACTION_OVERLAY)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps away from this receiver.
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(receiver, filter)
            }
            listening = this
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not change its importance, so repeating
            // this on each build keeps the first settings.
            context.notificationManager().createNotificationChannel(
                NotificationChannel(CHANNEL_ID, context.getString(R.string.connection_notification), NotificationManager.IMPORTANCE_LOW)
            )
        }
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.logo_arke)
            .setContentTitle(context.getString(R.string.app_name))
            .setTicker(ticker)
            .setContentText(contentText)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
        if (actionsShown) {
            // All three PendingIntents use request code 0, but their different actions keep them
            // distinct rather than overwriting each other.
            builder.addAction(R.drawable.ic_action_microphone, context.getString(R.string.mute), context.broadcast(ACTION_MUTE))
            builder.addAction(R.drawable.ic_action_audio, context.getString(R.string.deafen), context.broadcast(ACTION_DEAFEN))
            builder.addAction(R.drawable.icon_list, context.getString(R.string.display_over_other_apps), context.broadcast(ACTION_OVERLAY))
        }
        return builder.build()
    }

    private fun stopListening() {
        context.unregisterReceiver(receiver)
        listening = null
    }

    companion object {
        private const val NOTIFICATION_ID = 1
        private const val CHANNEL_ID = "connection"
        private const val ACTION_MUTE = "com.synolor.arke.action.MUTE"
        private const val ACTION_DEAFEN = "com.synolor.arke.action.DEAFEN"
        private const val ACTION_OVERLAY = "com.synolor.arke.action.OVERLAY"

        /**
         * This field is shared by every instance in the process, so at most one receiver from this
         * class is registered at a time.
         */
        private var listening: MumlaConnectionNotification? = null

        fun create(context: Context, ticker: String, contentText: String, listener: OnActionListener) =
            MumlaConnectionNotification(context, ticker, contentText, listener)
    }
}

/** A broadcast to this app alone, for a notification's action. */
internal fun Context.broadcast(action: String): PendingIntent = PendingIntent.getBroadcast(
    this, 0, Intent(action).setPackage(packageName),
    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
)

/**
 * Both notification classes use this to post and cancel.
 */
internal fun Context.notificationManager() =
    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
