/*
 * Shared helpers: timing constants in milliseconds, view and toast shortcuts, an off-screen
 * view-to-bitmap renderer, and code that copies server user configuration into Settings and
 * PrefsManager. userListConfig stores the user list as JSON in PrefsManager, and realName reads it
 * back to turn a mumble name into a display name. The JvmName-tagged functions at the end repeat
 * the extensions as plain static calls for Java.
 */
package com.synolor.arke.app.utils

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.gson.Gson
import com.synolor.arke.Settings
import com.synolor.arke.app.bean.UserConf
import com.synolor.arke.app.bean.UserList

/**
 * Intervals in milliseconds: 2 s reconnect, 10 s map, 30 s location, 60 s list, SOS start and
 * online, 120 s SOS status.
 */
const val AUTO_RECONNECT_INTERVAL: Long = 1000 * 2
const val AUTO_ASYNC_MAP_INTERVAL = 1000 * 10L
const val AUTO_ASYNC_LOCATION_INTERVAL = 1000 * 30L
const val AUTO_ASYNC_LIST_INTERVAL = 1000 * 60L
const val AUTO_ASYNC_SOS_START_INTERVAL = 1000 * 60L
const val AUTO_ASYNC_ONLINE_INTERVAL = 1000 * 60L
const val AUTO_ASYNC_SOS_STATUS_INTERVAL = 1000 * 60 * 2L

const val IGNORE_BROADCAST_DURATION = 100L
const val ERROR_MESSAGE_DURATION = 2000L
const val MAX_CONNECT_TIMES = Int.MAX_VALUE
const val GPS_MIN_TIME_MS = 1000L * 5
const val GPS_MIN_DISTANCE_M = 0f //meter
const val SOS_LONG_PRESS_DURATION = 1000L


/**
 * Measures with UNSPECIFIED specs so the view takes its natural size. It lays the view out at the
 * origin before drawing, because draw needs positioned children. A zero measured width or height
 * makes createBitmap throw.
 */
fun View.toBitmap(): Bitmap {
    measure(
        View.MeasureSpec.makeMeasureSpec(
            0,
            View.MeasureSpec.UNSPECIFIED
        ),
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
    )
    layout(0, 0, measuredWidth, measuredHeight)
    val bitmap = Bitmap.createBitmap(
        measuredWidth,
        measuredHeight,
        Bitmap.Config.ARGB_8888
    )
    val canvas = Canvas(bitmap)
    draw(canvas)
    return bitmap
}


fun Context.toast(
	text: String = "",
	duration: Int = Toast.LENGTH_SHORT
): Toast {

	val toast = Toast.makeText(this, text, duration)
	toast.show()
	return toast
}

fun Fragment.toast(
	text: String = "",
	duration: Int = Toast.LENGTH_SHORT
): Toast {
	val toast = Toast.makeText(this.context, text, duration)
	toast.show()
	return toast
}

fun View.show() {
	this.visibility = View.VISIBLE
}

fun View.hide() {
	this.visibility = View.GONE
}

fun View.invisible() {
	this.visibility = View.INVISIBLE
}

fun View.toggle(isShow: Boolean) {
	if (isShow) this.show() else this.hide()
}

/**
 * Counts only a process whose name equals the package name and whose importance is foreground.
 */
fun Context.isInForeground(): Boolean {
    val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val runningAppProcesses = activityManager.runningAppProcesses
    for (processInfo in runningAppProcesses) {
        if (processInfo.processName == this.packageName) {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true
            }
        }
    }
    return false
}

// Strips the trailing "-suffix" from the mumble name and looks up the account's display name
fun Context?.realName(mumbleName: String?): String {
	// Example: "alice-phone" splits to [alice, phone] and loses "-phone", giving "alice"; "a-b-c"
	// gives "a-b". A name with no dash stays unchanged. A null name becomes the text "null".
	var account = mumbleName.toString()
	val accountSplits = account.split("-")
	account = account.removeSuffix("-${accountSplits.last()}")

	if (this == null) return account

	// Uses the first stored entry with a matching account. With no stored list, no match or a null
	// display name, it falls back to the stripped account.
	val displayName = PrefsManager(this).userConfList.data?.firstOrNull { it.account == account }?.display_name

	return displayName ?: account
}

fun Context.userListConfig(list: UserList, prefsManager: PrefsManager? = null) {
	var userConfListObject = ""
	// If serialization throws, the empty string is still stored and replaces any earlier list.
	try {
		userConfListObject = Gson().toJson(list, UserList::class.java)

	} catch (e: Exception) {
	}
	(prefsManager ?: PrefsManager(this)).setUserConfList(userConfListObject)
}

fun Context.userConfig(conf: UserConf) {
	Settings.getInstance(this).apply {
		isSelfSosSoundEnabled = conf.isSelfSosSoundEnabled()
		isOtherSosSoundEnabled = conf.isOtherSosSoundEnabled()
		talkPriority = conf.priority?:0
		isSosEnabled = conf.isSosEnabled()
		isUserListEnabled = conf.isUserListEnabled()
		inputQuality = conf.bitrate()
		inputSampleRate = conf.hz().toInt()
		framesPerPacket = conf.audioPerPacket()
		isPreprocessorEnabled = conf.isPreprocessorEnabled()
		// An empty host falls back to the stored base URL. The qualified this is needed because
		// inside apply, this is Settings.
		arkeServerHost = conf.serverHost().ifEmpty { PrefsManager(this@userConfig).baseUrl }
		isAutoAnswer = conf.isAutoAnswer()
		isMapEnabled = conf.isWebMapEnabled()
	}
}



fun Context.isPermissionsGranted(vararg permissions: String) : Boolean {
	var isGranted = true
    for (perm in permissions) {
		// The && short-circuits, so nothing is checked after the first denial. With no permissions
		// passed, the result is true.
		isGranted = isGranted && ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED
    }
    return isGranted
}

/**
 * Every wrapper except toast would otherwise compile to the same JVM signature as the extension it
 * calls.
 */
@JvmName("toastOf") fun toast(ctx: Context, text: String) = ctx.toast(text)
@JvmName("showOf") fun show(v: View) = v.show()
@JvmName("hideOf") fun hide(v: View) = v.hide()
@JvmName("isInForegroundOf") fun isInForeground(ctx: Context) = ctx.isInForeground()
@JvmName("realNameOf") fun realName(ctx: Context?, mumbleName: String?) = ctx.realName(mumbleName)
@JvmName("userConfigOf") fun userConfig(ctx: Context, conf: UserConf) = ctx.userConfig(conf)
@JvmName("userListConfigOf") fun userListConfig(ctx: Context, list: UserList, prefsManager: PrefsManager? = null) = ctx.userListConfig(list, prefsManager)
@JvmName("isPermissionsGrantedOf") fun isPermissionsGranted(ctx: Context, vararg permissions: String) = ctx.isPermissionsGranted(*permissions)
