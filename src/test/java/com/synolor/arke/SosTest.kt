package com.synolor.arke

import android.bluetooth.BluetoothHeadset
import android.content.Intent
import android.location.Location
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.synolor.arke.JobSupport.app
import com.synolor.arke.JobSupport.broadcast
import com.synolor.arke.JobSupport.loopSounds
import com.synolor.arke.JobSupport.said
import com.synolor.arke.JobSupport.touch
import com.synolor.arke.JobSupport.waitUntil
import com.synolor.arke.app.ui.fragment.Osm4SosFragment
import com.synolor.arke.app.utils.PrefsManager
import com.synolor.arke.receiver.KeyReceiver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SosTest {
    @After fun after() = JobSupport.tearDown()

    private fun idle(ms: Long) {
        JobSupport.pump()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    /** The status of the app user's last location report kept by the platform since [since] (ms), or null. */
    private fun reported(since: Long): String? = runCatching {
        val loc = JobSupport.platformState().getAsJsonObject("locations").getAsJsonObject("alice")
        if (loc["time"].asDouble * 1000 >= since) loc["status"].asString else null
    }.getOrNull()

    /** Job 8: holding the SOS area 1 s starts SOS (channel message, flashing bar, location with SOS); again stops it. */
    @Test fun holdingSosStartsAndStopsIt() {
        val controller = JobSupport.connected()
        val activity = controller.get()
        val service = JobSupport.service!!
        val bob = JobSupport.peer("bob").also { JobSupport.joinApp(it) }
        PrefsManager(activity).setLocation(Location("gps").apply {
            latitude = 25.03; longitude = 121.56; accuracy = 5f; time = System.currentTimeMillis()
        })
        val since = System.currentTimeMillis()
        val area = activity.findViewById<View>(R.id.sos)
        touch(area, MotionEvent.ACTION_DOWN)
        idle(1100)
        touch(area, MotionEvent.ACTION_UP)
        waitUntil { service.isSelfSosStart && said(bob, "EGO_APP_SOS_KEY_START") == 1 && reported(since) == "1" }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.sos_layout).visibility)
        controller.pause().resume() // back to the screen: the service is bound again while SOS runs
        JobSupport.pump()
        touch(area, MotionEvent.ACTION_DOWN)
        idle(1100)
        touch(area, MotionEvent.ACTION_UP)
        waitUntil { !service.isSelfSosStart && said(bob, "EGO_APP_SOS_KEY_STOP") == 1 && reported(since) == "0" }
        idle(500) // the flashing has stopped
        assertEquals(View.GONE, activity.findViewById<View>(R.id.sos_layout).visibility)
    }

    /** Job 8: another member's SOS shows the notice with its name and the SOS map; its stop hides the notice. */
    @Test fun peerSosShowsTheNotice() {
        val activity = JobSupport.connected().get()
        val service = JobSupport.service!!
        val bob = JobSupport.peer("bob").also { JobSupport.joinApp(it) }
        val tips = activity.findViewById<TextView>(R.id.sos_tips)
        bob.session.sendChannelTextMessage(service.sessionChannel.id, "EGO_APP_SOS_KEY_START", true)
        waitUntil { tips.visibility == View.VISIBLE }
        assertEquals("SOS from Bob", tips.text.toString())
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.content_frame) is Osm4SosFragment)
        bob.session.sendChannelTextMessage(service.sessionChannel.id, "EGO_APP_SOS_KEY_STOP", true)
        waitUntil { tips.visibility == View.GONE && !service.isOtherSosStart }
    }

    /**
     * SOS key rules: a short press does nothing, the function key's long press toggles at once (silent with the own SOS sound off),
     * a headset event without its state is ignored, SOS disabled ignores keys and notices.
     */
    @Test fun sosKeyRules() {
        val activity = JobSupport.connected().get()
        val service = JobSupport.service!!
        val bob = JobSupport.peer("bob").also { JobSupport.joinApp(it) }
        broadcast(KeyReceiver.BROADCAST_RUNBO_SOS_KEY_DOWN)
        idle(500)
        broadcast(KeyReceiver.BROADCAST_RUNBO_SOS_KEY_UP)
        idle(1000)
        assertFalse("short press", service.isSelfSosStart)
        broadcast(KeyReceiver.BROADCAST_E550_SOS_KEY_LONG_PRESS)
        waitUntil { service.isSelfSosStart && said(bob, "EGO_APP_SOS_KEY_START") == 1 }
        loopSounds().notifyResourceLoaded(R.raw.sos, true) // the alarm sound is loaded from now on
        broadcast(KeyReceiver.BROADCAST_E550_SOS_KEY_LONG_PRESS)
        waitUntil { !service.isSelfSosStart && said(bob, "EGO_APP_SOS_KEY_STOP") == 1 }
        service.settings!!.setSelfSosSoundEnabled(false)
        loopSounds().clearPlayed()
        broadcast(KeyReceiver.BROADCAST_E550_SOS_KEY_LONG_PRESS)
        waitUntil { service.isSelfSosStart && said(bob, "EGO_APP_SOS_KEY_START") == 2 }
        assertFalse("own SOS sound off", loopSounds().wasResourcePlayed(R.raw.sos))
        broadcast(KeyReceiver.BROADCAST_E550_SOS_KEY_LONG_PRESS)
        waitUntil { !service.isSelfSosStart } // its message may meet the voice server's rate limit
        service.settings!!.setSelfSosSoundEnabled(true) // as the platform had it, for the tests after this one
        waitUntil { JobSupport.platformState().getAsJsonObject("conf").getAsJsonObject("alice")["sos_sound_self"].asString == "1" }
        app().sendBroadcast(Intent(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT)
            .putExtra(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS, arrayOf<Any>(KeyReceiver.BLUETOOTH_E0_EVENT_TALK)))
        JobSupport.pump()

        service.settings!!.setSosEnabled(false)
        broadcast(KeyReceiver.BROADCAST_E550_SOS_KEY_LONG_PRESS)
        broadcast(KeyReceiver.BROADCAST_E760_SOS_DOWN)
        idle(1100)
        broadcast(KeyReceiver.BROADCAST_E760_SOS_UP)
        JobSupport.pump()
        assertFalse("SOS disabled: key", service.isSelfSosStart)
        bob.session.sendChannelTextMessage(service.sessionChannel.id, "EGO_APP_SOS_KEY_START", true)
        JobSupport.logged("EGO_APP_SOS_KEY_START")
        assertFalse("SOS disabled: notice", service.isOtherSosStart)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.sos_tips).visibility)
    }
}
