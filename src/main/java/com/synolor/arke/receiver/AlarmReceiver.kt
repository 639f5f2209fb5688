/*
 * Receives self-scheduled alarm broadcasts and the boot broadcast, and turns the online and
 * channel-list actions into minute-by-minute loops. Each loop runs its network task through
 * backgroundTask only when the user is logged in and connected, then schedules its next one-shot
 * exact alarm through repeatTask. The alarm fires this receiver again with the same action. On
 * boot, unless the app is already in the foreground, it resets the current channel to the default
 * for logged-in users and opens LoginActivity after a short delay.
 */
package com.synolor.arke.receiver

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import com.google.gson.Gson
import com.synolor.arke.app.network.Repository
import com.synolor.arke.app.network.data
import com.synolor.arke.app.network.errorPrint
import com.synolor.arke.app.network.isOK
import com.synolor.arke.app.ui.activity.LoginActivity
import com.synolor.arke.app.utils.PrefsManager
import com.synolor.arke.app.utils._e
import com.synolor.arke.app.utils.isInForeground
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers.Main
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {

        // A null intent is ignored, so nothing is scheduled and the loop for that action stops.
        intent?.let {
            when (intent.action) {
                BROADCAST_ASYNC_ONLINE -> updateUserConnectionASync(context)
                BROADCAST_ASYNC_CHANNEL_LIST -> updateChannelList(context)
                BROADCAST_ASYNC_LOCATION -> {
                }
                BROADCAST_BOOT_COMPLETED -> {
                    context?.apply {
                        // This return exits onReceive itself, because apply is inline, so no
                        // activity is started.
                        if (isInForeground(this)) return
                        CoroutineScope(Main).launch {
                            val prefs = PrefsManager(this@apply)
                            if (prefs.isLogin) {
                                // Both channel and alias are reset together so they stay
                                // consistent with each other.
                                prefs.currentChannel = prefs.defaultChannel
                                prefs.currentChannelAlias = prefs.defaultChannelAlias
                            }
                            delay(2000)

                            _e { "BROADCAST_BOOT_COMPLETED" }
                            val intent = Intent(this@apply, LoginActivity::class.java).apply {
                                // NEW_TASK is required when starting an activity from a receiver's
                                // non-activity context.
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            }

                            startActivity(intent)
                        }
                    }
                }
            }
        }
    }

    /**
     * repeat runs whether or not execute did, so the alarm chain keeps going while logged out or
     * offline. Only a null context breaks the chain.
     */
    private fun backgroundTask(context: Context?, execute: (PrefsManager) -> Unit, repeat: (context: Context?) -> Unit) {
        context?.let {
            val prefs = PrefsManager(context)
            if (prefs.isLogin && prefs.isConnected) execute(prefs)
            repeat(context)
        }
    }

    private fun updateUserConnectionASync(context: Context?) {
        // launch returns at once, so the next alarm is scheduled before the request finishes. A
        // successful result is ignored, and a failure is only printed.
        backgroundTask(context, { prefs ->
            CoroutineScope(Main).launch {
                Repository.updateUserConnection(prefs.getUUID(), false).let {
                    when {
                        it.isOK() -> {
                        }
                        else -> it.errorPrint()
                    }
                }
            }
        }, { repeatOnline(context) })
    }

    private fun updateChannelList(context: Context?) {
        backgroundTask(context, {
            CoroutineScope(Main).launch {
                // Because the repeat is scheduled immediately with the default 60000 ms, this
                // fetch and the next alarm both land about one minute after this broadcast.
                delay(60000)
                Repository.getUserChannels().let {
                    when {
                        it.isOK() -> {
                            context?.let { ctx ->
                                PrefsManager(ctx).accessChannels = Gson().toJson(it.data())
                            }
                        }
                        else -> it.errorPrint()
                    }
                }
            }
        }, { repeatChannelList(context) })
    }

    companion object {

        private const val TAG = "AlarmReceiver"

        const val BROADCAST_ASYNC_ONLINE = "com.synolor.arke.action.async_network"
        const val BROADCAST_ASYNC_LOCATION = "com.synolor.arke.action.async_location"
        const val BROADCAST_ASYNC_CHANNEL_LIST = "com.synolor.arke.action.async_channel_list"
        const val BROADCAST_BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED"

        /**
         * Each action has its own request code, so each loop keeps a separate PendingIntent.
         */
        private const val REQUEST_CODE_ONLINE = 999
        private const val REQUEST_CODE_LOCATION = 998
        private const val REQUEST_CODE_CHANNEL_LIST = 997

        fun repeatOnline(context: Context?, delayMillis: Long = 60000) {
            repeatTask(context, delayMillis, BROADCAST_ASYNC_ONLINE, REQUEST_CODE_ONLINE)
        }

        fun repeatChannelList(context: Context?, delayMillis: Long = 60000) {
            repeatTask(context, delayMillis, BROADCAST_ASYNC_CHANNEL_LIST, REQUEST_CODE_CHANNEL_LIST)
        }

        private fun repeatTask(context: Context?, delayMillis: Long, action: String, requestCode: Int) {
            context?.apply {
                val alarmManager = this.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // Elapsed-realtime time also counts time spent asleep, and it matches
                // ELAPSED_REALTIME_WAKEUP. For example, 500000 + 60000 gives a trigger at 560000
                // ms since boot.
                val triggerTime = SystemClock.elapsedRealtime() + delayMillis

                val intent = Intent(context, AlarmReceiver::class.java).apply { this.action = action }
                // With FLAG_ONE_SHOT, the PendingIntent can be sent only once, so each cycle
                // builds a new one.
                val pendingIntent = PendingIntent.getBroadcast(
                        context,
                        requestCode,
                        intent,
                        PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
                )
                // On API 23 and above, the exact, idle-allowed alarm can still fire in Doze. On
                // older versions it falls back to set.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, pendingIntent)
                else
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, pendingIntent)
            }
        }
    }
}
