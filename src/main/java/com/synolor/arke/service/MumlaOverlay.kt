/*
 * Shows a draggable overlay window with the users of the session's current channel. show inflates
 * the view, wires the drag, close and talk touches, adds the window and registers a Humla observer
 * whose user events all call update. hide reverses this and drops binding and adapter, so the next
 * show builds fresh ones. update sets the title and then either creates the channel adapter,
 * points it at a new channel, or refreshes it. pushToTalkShown outlives hide, so each new
 * inflation gets the talk button's last visibility.
 */
package com.synolor.arke.service

import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager

import com.synolor.arke.channel.ChannelAdapter
import com.synolor.arke.databinding.OverlayBinding

import se.lublin.humla.model.Channel
import se.lublin.humla.model.IChannel
import se.lublin.humla.model.IUser
import se.lublin.humla.util.HumlaObserver

/**
 * A floating window over other apps with the session channel's users, a push-to-talk button in
 * push-to-talk mode, a drag handle and a close button. It is only shown once drawing over other
 * apps is allowed.
 */
class MumlaOverlay(private val service: MumlaService) {
    private val windowManager = service.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private var binding: OverlayBinding? = null
    private var adapter: ChannelAdapter? = null
    // 1: push-to-talk
    private var pushToTalkShown = service.settings?.humlaInputMethod == 1
    /**
     * The offset between finger and window origin, set on touch down and used by every move.
     */
    private var touchX = 0f
    private var touchY = 0f

    private val params = WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.WRAP_CONTENT,
        @Suppress("DEPRECATION")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else WindowManager.LayoutParams.TYPE_PHONE,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT
    ).apply { gravity = Gravity.TOP or Gravity.START }

    private val observer = object : HumlaObserver() {
        override fun onUserConnected(user: IUser?) = update()
        override fun onUserStateUpdated(user: IUser?) = update()
        override fun onUserTalkStateUpdated(user: IUser?) = update()
        override fun onUserJoinedChannel(user: IUser?, newChannel: IChannel?, oldChannel: IChannel?) = update()
        override fun onUserRemoved(user: IUser?, reason: String?, finalChannel: Channel?) = update()
    }

    var isShown = false
        private set

    fun show() {
        if (isShown) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !android.provider.Settings.canDrawOverlays(service)) return
        val b = OverlayBinding.inflate(LayoutInflater.from(service))
        b.overlayClose.setOnClickListener { hide() }
        b.overlayDrag.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                // Example: with the window at x = 100 and a touch at rawX = 130, touchX is 30. A
                // move to rawX = 200 puts x at 170, and the finger keeps its place on the window.
                touchX = event.rawX - params.x
                touchY = event.rawY - params.y
            } else if (event.action == MotionEvent.ACTION_MOVE) {
                params.x = (event.rawX - touchX).toInt()
                params.y = (event.rawY - touchY).toInt()
                windowManager.updateViewLayout(b.root, params)
            }
            true
        }
        b.overlayTalk.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> service.onTalkKeyDown()
                // A cancelled gesture counts as a release, so talking does not stay on.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> service.onTalkKeyUp()
            }
            true
        }
        b.overlayTalk.visibility = if (pushToTalkShown) View.VISIBLE else View.GONE
        windowManager.addView(b.root, params)
        // The binding is set before update runs, since update returns without it.
        binding = b
        isShown = true
        // Registering before the first update means any change after this point also refreshes the
        // list.
        service.registerObserver(observer)
        update()
    }

    fun hide() {
        if (!isShown) return
        // The flag is cleared first, so a second hide, such as the close button after an outside
        // call, returns at once.
        isShown = false
        service.unregisterObserver(observer)
        binding?.let { windowManager.removeView(it.root) }
        binding = null
        // Dropping the adapter makes the next show create one for its new list view.
        adapter = null
    }

    fun setPushToTalkShown(shown: Boolean) {
        pushToTalkShown = shown
        // While hidden there is no binding; the stored flag is applied at the next show.
        binding?.overlayTalk?.visibility = if (shown) View.VISIBLE else View.GONE
    }

    private fun update() {
        val b = binding ?: return
        // When disconnected, the list keeps its last content.
        if (!service.isConnected) return
        val channel = service.HumlaSession().sessionChannel
        b.overlayTitle.text = channel.name
        val a = adapter
        if (a == null) {
            adapter = ChannelAdapter(service, channel)
            b.overlayList.adapter = adapter
        } else if (a.channel != channel) {
            a.setChannel(channel)
        } else {
            a.notifyDataSetChanged()
        }
    }
}
