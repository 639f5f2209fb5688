/*
 * Tests the service's floating windows through Robolectric's WindowManager shadow. It covers the
 * channel overlay opened by the notification's overlay broadcast, the hot-corner talk window
 * driven by a preference, and the path to the system's overlay-permission screen. windows lists
 * the views the service's WindowManager holds; each test finds its window there and later checks
 * it is gone by identity. ShadowSettings.setCanDrawOverlays decides whether the overlay may be
 * drawn. The first two tests start from JobSupport.connected, so alice is already in her current
 * channel.
 */
package com.synolor.arke

import android.app.AppOpsManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Process
import android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import com.synolor.arke.JobSupport.app
import com.synolor.arke.JobSupport.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

/** Job 19: the overlay (MumlaOverlay with ChannelAdapter), the hot corner, the overlay permission. */
@RunWith(RobolectricTestRunner::class)
class OverlayTest {
    @After fun tearDown() = JobSupport.tearDown()

    /**
     * This needs a started service, so it is only called after connected or openMain.
     */
    private fun windows(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(JobSupport.service!!.getSystemService(WindowManager::class.java)).views

    /** The connection notification's overlay action. */
    private fun overlayAction() {
        // setPackage keeps the broadcast within the app; pump then runs the receiver and delivers
        // any intents it starts to the service.
        app().sendBroadcast(Intent("com.synolor.arke.action.OVERLAY").setPackage(app().packageName))
        JobSupport.pump()
    }

    private fun touch(view: View, action: Int) = view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0))

    /** The overlay's rows: user name to the state icon's drawable. */
    private fun rows(list: ListView) = (0 until list.adapter.count).associate { i ->
        val row = list.adapter.getView(i, null, list)
        row.findViewById<TextView>(R.id.user_row_name).text.toString() to
            shadowOf(row.findViewById<ImageView>(R.id.user_row_state).drawable).createdFromResId
    }

    @Test fun overlayShowsTheChannelsUsersAndTalks() {
        JobSupport.connected()
        val service = JobSupport.service!!
        val bob = JobSupport.peer("bob")
        JobSupport.joinApp(bob)
        ShadowSettings.setCanDrawOverlays(true)
        overlayAction()
        assertTrue(service.isOverlayShown)
        // Exactly one of the service's windows holds the overlay list; the hot-corner window, if
        // present, does not.
        val overlay = windows().single { it.findViewById<View>(R.id.overlay_list) != null }
        assertEquals(service.sessionChannel.name, overlay.findViewById<TextView>(R.id.overlay_title).text.toString())
        val list = overlay.findViewById<ListView>(R.id.overlay_list)
        // A joined, unmuted peer starts with the talking-off icon.
        assertEquals(R.drawable.outline_circle_talking_off, rows(list)["bob-peer0001"])
        assertTrue(service.sessionUser.name in rows(list))
        bob.session.setSelfMuteDeafState(true, false)
        // Bob's self-mute reaches the service over the voice server, so the test waits for his row
        // to switch to the muted icon.
        waitUntil { rows(list)["bob-peer0001"] == R.drawable.outline_circle_muted }
        val talk = overlay.findViewById<View>(R.id.overlay_talk)
        // Pressing starts talking at once; after release the test waits for talking to stop rather
        // than asserting immediately.
        touch(talk, MotionEvent.ACTION_DOWN)
        assertTrue(service.isTalking)
        touch(talk, MotionEvent.ACTION_UP)
        waitUntil { !service.isTalking }
        overlay.findViewById<View>(R.id.overlay_close).performClick()
        assertFalse(service.isOverlayShown)
        // The closed overlay's view must be gone from the window list, checked by identity.
        assertTrue(windows().none { it === overlay })
    }

    @Test fun hotCornerTalksWhileHeld() {
        JobSupport.connected()
        val service = JobSupport.service!!
        ShadowSettings.setCanDrawOverlays(true)
        val prefs = PreferenceManager.getDefaultSharedPreferences(app())
        // commit writes synchronously, so the following pump sees the new corner value when the
        // service reacts.
        prefs.edit().putString(Settings.PREF_HOT_CORNER_KEY, "bottomRight").commit()
        JobSupport.pump()
        // The corner window is the one whose gravity is bottom and right.
        val corner = windows().single { (it.layoutParams as WindowManager.LayoutParams).gravity == Gravity.BOTTOM or Gravity.RIGHT }
        touch(corner, MotionEvent.ACTION_DOWN)
        assertTrue(service.isTalking)
        touch(corner, MotionEvent.ACTION_UP)
        waitUntil { !service.isTalking }
        // Setting "none" must remove that same view.
        prefs.edit().putString(Settings.PREF_HOT_CORNER_KEY, "none").commit()
        JobSupport.pump()
        assertTrue(windows().none { it === corner })
    }

    @Test fun overlayPermissionIsAskedFromTheSystem() {
        JobSupport.login("alice", "alice123")
        // Erroring the system-alert-window op denies drawing over apps before the main screen
        // opens.
        app().getSystemService(AppOpsManager::class.java).setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
            Process.myUid(), app().packageName, AppOpsManager.MODE_ERRORED)
        JobSupport.openMain()
        // Drains everything started while opening, so the next read sees only what the dialog's
        // button starts.
        while (shadowOf(app()).nextStartedActivity != null) Unit
        ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().single().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        JobSupport.pump()
        assertEquals(ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app()).nextStartedActivity.action)
        // With overlays still not allowed, the overlay action opens this package's permission
        // screen and shows the toast instead of the overlay.
        ShadowSettings.setCanDrawOverlays(false)
        overlayAction()
        val intent = shadowOf(app()).nextStartedActivity
        assertEquals(ACTION_MANAGE_OVERLAY_PERMISSION, intent.action)
        assertEquals("package:" + app().packageName, intent.dataString)
        assertEquals(app().getString(R.string.grant_perm_draw_over_apps), ShadowToast.getTextOfLatestToast())
        assertFalse(JobSupport.service!!.isOverlayShown)
    }
}
