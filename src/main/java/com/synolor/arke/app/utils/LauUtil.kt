/*
 * Gathers app-wide helpers: one-shot and looping sound playback from raw resources, JSON parsing
 * that falls back to an empty object, version comparison for update checks, notification posting,
 * network checks and an overlay-permission request. Playback uses two separate SoundPool
 * instances, each with its own cache from resource id to loaded sample id. The first call for a
 * resource loads it and plays it from the load-complete callback, while later calls play the
 * cached sample at once. The looping pool also remembers its last stream id so that stopLoopRing
 * can pause it, and the three playback methods are synchronized on the object.
 */
package com.synolor.arke.app.utils

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log

import androidx.core.app.NotificationCompat

import com.synolor.arke.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.json.JSONObject

object LauUtil {
    /**
     * Job that plays a freshly loaded one-shot sample; it is cancelled before each new launch so
     * that a pending play from an earlier load does not run after a newer one.
     */
    private var ringJob : Job? = null
    private val TAG = this.javaClass.name
    /**
     * Pool for one-shot rings, built in init; with one stream allowed, starting a new sound may
     * stop the one already playing.
     */
    private val soundPool: SoundPool

    /**
     * Raw audio resource ids passed to playRing and playLoopRing; PRESS and CONNECTED use the same
     * sound.
     */
    object PttRings {
        @JvmField val PRESS = R.raw.ptt_granted
        @JvmField val CONNECTED = R.raw.ptt_granted
        @JvmField val RELEASE = R.raw.ptt_release
        @JvmField val CALL = R.raw.call
        @JvmField val ERROR = R.raw.error
        @JvmField val SOS = R.raw.sos

        @JvmField val CHANGE_CHANNEL = R.raw.change_channel
    }

    /**
     * Drawable ids for the PTT button in each state, plus two SOS icons.
     */
    object PttIcons {
        @JvmField val NORMAL = R.drawable.icon_ptt_normal
        @JvmField val ERROR = R.drawable.icon_ptt_error
        @JvmField val PUSHED = R.drawable.icon_ptt_pushed
        @JvmField val LISTEN_ONLY = R.drawable.icon_ptt_listen_only
        @JvmField val LISTEN_ONLY_PUSHED = R.drawable.icon_ptt_listen_only_pushed

        @JvmField val SOS_1 = R.drawable.icon_sos_1
        @JvmField val SOS_2 = R.drawable.icon_sos_2
    }

    /**
     * Mutable colour ints per PTT state; NORMAL and ERROR both start as white, and PUSHED and
     * LISTEN_ONLY start as the same other colour.
     */
    object PttColors {
        var NORMAL = Color.parseColor("#ffffff")
        var ERROR = Color.parseColor("#ffffff")
        var PUSHED = Color.parseColor("#FF914D")
        var LISTEN_ONLY = Color.parseColor("#FF914D")
    }

    enum class PttState {
        NORMAL,
        ERROR,
        PUSHED,
        LISTEN_ONLY
    }

    init {
        soundPool = SoundPool.Builder().setAudioAttributes(AudioAttributes.Builder()
                .setLegacyStreamType(AudioManager.STREAM_MUSIC).build())
                .setMaxStreams(1)
                .build()
    }


    /**
     * Cache from raw resource id to sample id in soundPool, filled only after a load completes
     * with status 0.
     */
    private val map = HashMap<Int, Int>()

    @Synchronized
    @JvmStatic
    fun playRing(context: Context?, audioResId: Int) {
        if (context == null)
            return
        // Cached case: play at full volume on both channels, priority 0, loop 0 (once), rate 1.
        if (map.containsKey(audioResId) && map[audioResId] != null) {
            soundPool.play(map[audioResId]!!, 1F, 1F, 0, 0, 1F)
        } else {
            // Uncached case: the load runs asynchronously, so the sample id is known now but
            // cannot play until the listener reports it ready.
            val id = soundPool.load(context, audioResId, 1)
            // The pool keeps a single listener, so each call replaces the previous one, and only
            // the completion whose sampleId equals this load's id is acted on.
            soundPool.setOnLoadCompleteListener { soundPool, sampleId, status ->
                if (sampleId == id && status == 0) {
                    map[audioResId] = id
                    ringJob?.cancel()
                    // Playback is posted to the main dispatcher from the load callback.
                    ringJob = CoroutineScope(Dispatchers.Main).launch {
                        soundPool.play(id, 1F, 1F, 0, 0, 1F)
                    }
                }
            }
        }
    }

    private val loopSoundPool: SoundPool = SoundPool.Builder().setAudioAttributes(
            AudioAttributes.Builder()
                    .setLegacyStreamType(AudioManager.STREAM_MUSIC).build())
            .setMaxStreams(1)
            .build()
    /**
     * Cache for the looping pool, kept apart from map because sample ids belong to the pool that
     * loaded them.
     */
    private val loopMap = HashMap<Int, Int>()
    /**
     * Stream id of the most recent loop; it is 0 until one plays and is overwritten by each new
     * loop, so only the latest loop can be paused.
     */
    private var loopStreamId = 0

    private var loopRingJob : Job? = null
    @Synchronized
    @JvmStatic
    fun playLoopRing(context: Context?, audioResId: Int) {
        if (context == null)
            return
        Log.e(TAG, "playRing: audioResId = $audioResId")
        if (loopMap.containsKey(audioResId) && loopMap[audioResId] != null) {
            // A loop count of -1 repeats the sample until it is paused or stopped.
            loopStreamId = loopSoundPool.play(loopMap[audioResId]!!, 1F, 1F, 0, -1, 1F)
        } else {
            val id = loopSoundPool.load(context, audioResId, 1)
            Log.e(TAG, "playRing: id = $id , audioResId = $audioResId")
            loopSoundPool.setOnLoadCompleteListener { soundPool, sampleId, status ->
                if (sampleId == id && status == 0) {
                    loopMap[audioResId] = id
                    loopRingJob?.cancel()
                    loopRingJob = CoroutineScope(Dispatchers.Main).launch {
                        loopStreamId = soundPool.play(id, 1F, 1F, 0, -1, 1F)
                    }
                }
            }
        }
    }

    @Synchronized
    @JvmStatic
    fun stopLoopRing(context: Context?, audioResId: Int) {
        if (context == null)
            return
        Log.e(TAG, "stopRing: audioResId = $audioResId")
        // Acts only once this resource has been loaded, and then pauses loopStreamId whichever
        // resource that stream is playing, also cancelling a pending loop launch.
        if (loopMap.containsKey(audioResId) && loopMap[audioResId] != null) {
            loopRingJob?.cancel()
            loopSoundPool.pause(loopStreamId)
        }
    }


    /**
     * Returns an empty JSONObject for null, empty or unparsable input, so callers get neither null
     * nor an exception.
     */
    @JvmStatic
    fun getJsonObject(comment: String?): JSONObject {
        try {
            return if (null == comment || comment.isEmpty()) JSONObject() else JSONObject(comment)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return JSONObject()

    }

    /**
     * Yields an empty string when context or versionName is null; getPackageInfo throws if the
     * package is not found.
     */
    fun getAppVersionName(context: Context?): String {
        val packageInfo = context?.packageManager?.getPackageInfo(context.packageName, 0)
        return packageInfo?.versionName ?: ""
    }

    /**
     * True only when newVersion is strictly higher than the installed version. Example: installed
     * "1.2.3-beta" reduces to "1.2.3", and newVersion "1.3" compares greater, so the result is
     * true. An installed name with no dotted number gives false.
     */
    fun shouldAppUpdate(context: Context, newVersion: String): Boolean {
        val versionName = realVersionName(getAppVersionName(context))
                ?: return false
        return compareVersion(newVersion, versionName) > 0
    }

    /**
     * Extracts the first run of dot-separated digits that has at least one dot, so "v2.10.1 build"
     * gives "2.10.1" and a lone "7" gives null.
     */
    private fun realVersionName(versionName: String): String? {
        val pattern = "(([0-9]+)\\.)+[0-9]+"
        val r = Regex(pattern)
        val m = r.find(versionName)
        m?.also {
            return it.value
        }
        return null
    }

    /**
     * @return 当version1大于version2时，返回>0,当version1小于version2时，返回<0，当两者相等时，返回0
     */
    private fun compareVersion(version1: String, version2: String): Int {
        if (version1 == version2) {
            return 0
        }
        // Parts compare as integers, so "1.10" is greater than "1.9"; a non-numeric part makes
        // toInt throw NumberFormatException.
        val version1Array = version1.split("\\.".toRegex()).toTypedArray()
        val version2Array = version2.split("\\.".toRegex()).toTypedArray()
        val index =
                Math.min(
                    version1Array.size,
                    version2Array.size
                )
        var diff: Int
        var i = 0
        diff = 0
        // Walks the shared prefix part by part and stops at the first difference.
        while (i < index) {
            diff = version1Array[i].toInt() - version2Array[i].toInt()
            if (diff != 0) {
                break
            }
            i++
        }
        if (diff != 0) {
            return if (diff > 0) 1 else -1
        } else {
            var i = index
            while (i < version1Array.size) {
                if (version1Array[i].toInt() > 0) {
                    return 1
                }
                i++
            }
            var h = index
            while (h < version2Array.size) {
                if (version2Array[h].toInt() > 0) {
                    return -1
                }
                h++
            }
            return 0
        }
    }

    /**
     * Puts the separator only between items, never after the last one; an empty list gives an
     * empty string.
     */
    @JvmStatic
    fun implode(separator: String, list: List<String>): String {
        val stringBuilder = StringBuilder()
        for (i in list.indices) {
            stringBuilder.append(list[i])
            if (i != list.size - 1) {
                stringBuilder.append(separator)
            }
        }
        return stringBuilder.toString()
    }

    /**
     * Posts a notification with a big-text style so the whole messageBody shows when expanded.
     * channelId defaults to the app name string and also serves as the channel's visible name, and
     * a repeated notifyId replaces the earlier notification.
     */
    @JvmStatic
    fun sendNotification(context: Context, title: String, messageBody: String,
            notifyId: Int = 0,
            channelId: String = context.getString(R.string.app_name),
            channelDesc: String = context.getString(R.string.app_name)
    ) {
        val bigTextStyle = NotificationCompat.BigTextStyle()
        bigTextStyle.setBigContentTitle(title)
        bigTextStyle.bigText(messageBody)
        val mBuilder: NotificationCompat.Builder = NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.logo_arke)
                .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.logo_arke))
                .setContentTitle(title)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setStyle(bigTextStyle)
        val notificationManager: NotificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android O; creating an existing channel id again does not reset
        // its importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            val importance = NotificationManager.IMPORTANCE_DEFAULT

            val notificationChannel = NotificationChannel(channelId, channelId, importance)
            notificationChannel.description = channelDesc
            notificationManager.createNotificationChannel(notificationChannel)
        }
        notificationManager.notify(
            notifyId,
            mBuilder.build()
        )
    }

    fun isNetworkAvailable(context: Context?): Boolean {
        if (context == null) return false
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // From Android Q, checks the active network's transports; only cellular, Wi-Fi or Ethernet
        // count, and having one does not prove internet access, since no validation capability is
        // checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val network = connectivityManager.activeNetwork
            val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
            val result = when {
                networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> true
                networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> true
                networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true -> true
                else -> false
            }
            if (result) return true
        } else {
            // Older releases use activeNetworkInfo, and any exception is logged and treated as no
            // network.
            try {
                val activeNetworkInfo = connectivityManager.activeNetworkInfo
                if (activeNetworkInfo != null && activeNetworkInfo.isConnected) {

                    Log.i("update_status", "Network is available : true")
                    return true
                }
            } catch (e: Exception) {
                Log.i("update_status", "" + e.message)
            }
        }
        Log.i("update_status", "Network is available : FALSE ")
        return false
    }

    /**
     * Get username without signature
     */
    fun getRealUsername(username: String): String {
        // Strips a trailing "-" plus 8 characters. Example: "user-abcdefgh" splits into ["user",
        // "abcdefgh"]; the last part has length 8, so the last 9 characters are removed, giving
        // "user". Any other name is returned unchanged.
        val regex = Regex("-")
        val strings = regex.split(username)
        return if (strings.size > 1 && strings[strings.size - 1].length == 8) {
            username.substring(0, username.length - 9)
        } else username
    }

    /**
     * Below Android M nothing happens. Otherwise, if overlays are not yet allowed, opens the
     * settings screen for this package, and the result returns to the activity's onActivityResult
     * with request code 996.
     */
    fun openOverlayPermission(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            if (!Settings.canDrawOverlays(activity)) {
                val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.packageName))
                activity.startActivityForResult(intent, 996)
            }
    }
}
