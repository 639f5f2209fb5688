/*
 * Robolectric tests in which a peer session sends text commands or the app receives knob key
 * broadcasts, and each test waits for the app's settings, prefs, server channel, notifications or
 * the platform state to follow. command sends the text to the app's session and also hands it to
 * JobSupport.logged; channelId and inChannel look channels up by name on the app's service. Knob
 * tests count channels by position in prefs: Alpha 1, Bravo 2, Charlie 3.
 */
package com.synolor.arke

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.preference.PreferenceManager
import com.synolor.arke.JobSupport.broadcast
import com.synolor.arke.JobSupport.waitUntil
import com.synolor.arke.app.ui.activity.LoginActivity
import com.synolor.arke.app.utils.PrefsManager
import com.synolor.arke.receiver.KeyReceiver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 15 (platform text commands on the voice server) and 17 (channel knob keys). */
@RunWith(RobolectricTestRunner::class)
class CommandsTest {
    @After fun after() = JobSupport.tearDown()

    private fun command(peer: JobSupport.Peer, text: String) {
        peer.session.sendUserTextMessage(JobSupport.service!!.sessionId, text)
        JobSupport.logged(text)
    }

    private fun channelId(name: String) = JobSupport.service!!.rootChannel.subchannels.first { it.name == name }.id

    private fun inChannel(name: String) = JobSupport.service!!.sessionChannel.name == name

    /** Job 15: EGO_APP_USER_CONF_UPDATE makes the app fetch its config from the platform again. */
    @Test fun confUpdateFetchesTheConfig() {
        JobSupport.connected()
        val service = JobSupport.service!!
        val settings = service.settings!!
        // Waiting for the first config fetch keeps it from overwriting the values set below after
        // the fact.
        waitUntil { PrefsManager(service).userConfList != null }
        // Both values differ from the platform's (2 and SOS on), so the wait can only pass after
        // the command's refetch.
        settings.talkPriority = 7
        settings.setSosEnabled(false)
        command(JobSupport.peer("bob"), "EGO_APP_USER_CONF_UPDATE")
        waitUntil { settings.talkPriority == 2 && settings.isSosEnabled }
    }

    /** EGO_APP_ACCESS_CHANNEL_UPDATE reloads the accessible channels; a current channel not among them falls back to the first. */
    @Test fun accessChannelUpdate() {
        JobSupport.connected()
        val service = JobSupport.service!!
        val prefs = PrefsManager(service)
        service.joinChannel(channelId("Bravo"))
        waitUntil { inChannel("Bravo") && prefs.currentChannel == "Bravo" }
        // An empty channel list and an unknown current channel force the fallback: after the
        // reload the first accessible channel, Alpha with id 1, becomes current.
        prefs.accessChannels = ""
        prefs.currentChannel = "Gone"
        command(JobSupport.peer("bob"), "EGO_APP_ACCESS_CHANNEL_UPDATE")
        waitUntil { inChannel("Alpha") }
        assertEquals(1, prefs.currentChannelId)
        assertEquals("Alpha Team", prefs.currentChannelAlias)
        assertTrue(prefs.accessChannels.contains("Charlie"))
    }

    /** The SOS sound switches set the app's sound settings, which the app mirrors to the platform. */
    @Test fun sosSoundSwitches() {
        JobSupport.connected()
        val settings = JobSupport.service!!.settings!!
        val bob = JobSupport.peer("bob")
        // runCatching turns a missing conf entry or key into null, so the waits keep polling until
        // the mirrored values reach the platform.
        val platform = { key: String -> runCatching { JobSupport.platformState().getAsJsonObject("conf").getAsJsonObject("alice")[key].asString }.getOrNull() }
        command(bob, "EGO_APP_SOS_SOUND_SELF_DISABLED")
        command(bob, "EGO_APP_SOS_SOUND_OTHER_DISABLED")
        // The local settings are checked as soon as command returns; only the platform copy is
        // polled.
        assertEquals(false to false, settings.isSelfSosSoundEnabled to settings.isOtherSosSoundEnabled)
        waitUntil { platform("sos_sound_self") == "0" && platform("sos_sound_other") == "0" }
        command(bob, "EGO_APP_SOS_SOUND_SELF_ENABLE")
        command(bob, "EGO_APP_SOS_SOUND_OTHER_ENABLE")
        assertEquals(true to true, settings.isSelfSosSoundEnabled to settings.isOtherSosSoundEnabled)
        waitUntil { platform("sos_sound_self") == "1" && platform("sos_sound_other") == "1" }
    }

    /** Expiry notices: the last-day notice only warns; an expired verification notifies and logs out; chat notify off ignores commands. */
    @Test fun expiryNotices() {
        val activity = JobSupport.connected().get()
        val service = JobSupport.service!!
        val bob = JobSupport.peer("bob")
        val nm = shadowOf(activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // Expiry notices use notification id 997; the text is null while none is posted.
        val notice = { nm.getNotification(997)?.extras?.getString(Notification.EXTRA_TEXT) }
        val chatNotify = { on: Boolean -> PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("chatNotify", on).commit() }
        chatNotify(false)
        command(bob, "EGO_APP_SERVER_VERIFY_EXPIRED")
        // With chatNotify off the expired command posts nothing and the app stays connected.
        assertEquals(null to true, notice() to service.isConnected)
        chatNotify(true)
        command(bob, "EGO_APP_SERVER_VERIFY_EXPIRED_LAST_DAY")
        // The last-day notice posts its text but keeps the connection.
        assertEquals("Server verification expires soon" to true, notice() to service.isConnected)
        // Cleared so the check at the end sees only the launch this command causes.
        shadowOf(JobSupport.app()).clearNextStartedActivities()
        bob.session.sendUserTextMessage(service.sessionId, "EGO_APP_SERVER_VERIFY_EXPIRED")
        waitUntil { !service.isConnected && activity.isFinishing }
        assertEquals("Server verification has expired", notice())
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    /** Job 17: the channel knob keys move the app down and up its accessible channels. */
    @Test fun knobKeysSwitchChannels() {
        JobSupport.connected()
        val prefs = PrefsManager(JobSupport.app())
        waitUntil { prefs.accessChannels.isNotEmpty() && prefs.currentChannelId == 1 }
        broadcast(KeyReceiver.BROADCAST_E887_CHANNEL_DOWN)
        // One step down from id 1 gives id 2, Bravo.
        waitUntil { inChannel("Bravo") && prefs.currentChannelId == 2 }
        broadcast(KeyReceiver.BROADCAST_E550_CHANNEL_UP)
        waitUntil { inChannel("Alpha") && prefs.currentChannelId == 1 }
    }

    /** Knob edges: up at the first and down at the last channel stay; the knob by position picks that channel and ignores one past the list. */
    @Test fun knobEdges() {
        JobSupport.connected()
        val prefs = PrefsManager(JobSupport.app())
        waitUntil { prefs.accessChannels.isNotEmpty() && prefs.currentChannelId == 1 }
        // Sends the broadcast, pumps, and returns the current channel name, so each check reads
        // the state just after one key.
        val key = { intent: Intent -> JobSupport.app().sendBroadcast(intent); JobSupport.pump(); prefs.currentChannel }
        assertEquals("Alpha", key(Intent(KeyReceiver.BROADCAST_E887_CHANNEL_UP)))
        // The extra is a 1-based position: 3 gives Charlie.
        assertEquals("Charlie", key(Intent(KeyReceiver.BROADCAST_RUNBO_KNOB_KEY).putExtra("channel", 3)))
        waitUntil { inChannel("Charlie") }
        assertEquals("Charlie", key(Intent(KeyReceiver.BROADCAST_E887_CHANNEL_DOWN)))
        // Position 4 is past the three accessible channels, so Charlie stays current.
        assertEquals("Charlie", key(Intent(KeyReceiver.BROADCAST_RUNBO_KNOB_KEY).putExtra("channel", 4)))
    }
}
