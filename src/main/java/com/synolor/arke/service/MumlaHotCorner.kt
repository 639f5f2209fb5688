/*
 * Keeps a square 64 dp overlay window that turns touch down and up into listener calls. setShown
 * adds or removes the view through the window manager. It records the new state only when that
 * step ran, so a missing overlay permission leaves it hidden and a later call can try again.
 * setGravity changes the shared layout params and re-lays out the window only while it is shown.
 */
package com.synolor.arke.service

import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.WindowManager

import com.synolor.arke.databinding.PttCornerBinding

/**
 * A small touch area over other apps at the given gravity: pressing it calls onHotCornerDown,
 * releasing it onHotCornerUp. It is only shown once drawing over other apps is allowed.
 */
class MumlaHotCorner(
    private val context: MumlaService,
    gravity: Int,
    private val listener: MumlaHotCornerListener
) {
    interface MumlaHotCornerListener {
        fun onHotCornerDown()
        fun onHotCornerUp()
    }

    private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    /**
     * 64 dp in pixels, e.g. 64 × 2.75 = 176 px on a density of 2.75.
     */
    private val size = (64 * context.resources.displayMetrics.density).toInt()
    private val params = WindowManager.LayoutParams(
        size,
        size,
        @Suppress("DEPRECATION")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else WindowManager.LayoutParams.TYPE_PHONE,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT
    ).apply { this.gravity = gravity }
    private val view = PttCornerBinding.inflate(LayoutInflater.from(context)).root.apply {
        setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> listener.onHotCornerDown()
                // A cancelled gesture counts as a release, so the up call still follows a down
                // call.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> listener.onHotCornerUp()
            }
            // Consuming the down event is needed to receive the rest of the gesture.
            true
        }
    }
    private var shown = false

    fun setShown(shown: Boolean) {
        // Without this, adding twice or removing a view that is not attached would make the window
        // manager throw.
        if (shown == this.shown) return
        if (shown) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !android.provider.Settings.canDrawOverlays(context)) return
            windowManager.addView(view, params)
        } else {
            windowManager.removeView(view)
        }
        this.shown = shown
    }

    fun setGravity(gravity: Int) {
        params.gravity = gravity
        // While hidden, the new gravity is only stored and used by the next addView.
        if (shown) windowManager.updateViewLayout(view, params)
    }
}
