/*
 * Robolectric tests that drive AlarmReceiver through the shadow AlarmManager and check what
 * reaches the fake platform, the prefs and the activity stack. alarm finds the scheduled
 * PendingIntent for an action, and fire takes it off the schedule before sending it, so a later
 * non-null alarm can only be the receiver arming itself again. A fresh random code stored as
 * unique_id marks each online report, read back from the platform state.
 */
package com.synolor.arke

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Looper
import com.synolor.arke.JobSupport.app
import com.synolor.arke.JobSupport.waitUntil
import com.synolor.arke.app.ui.activity.LoginActivity
import com.synolor.arke.app.utils.PrefsManager
import com.synolor.arke.receiver.AlarmReceiver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlin.random.Random

/** Job 16: AlarmReceiver's online keep-alive, channel list refresh and start after boot. */
@RunWith(RobolectricTestRunner::class)
class AlarmsTest {
    @After fun tearDown() = JobSupport.tearDown()

    private val alarmManager get() = app().getSystemService(AlarmManager::class.java)

    /**
     * lastOrNull keeps the newest matching entry, so a reschedule added later in the list wins
     * over an older one.
     */
    private fun alarm(action: String): PendingIntent? = shadowOf(alarmManager).scheduledAlarms
        .map { it.operation }.lastOrNull { shadowOf(it).savedIntent.action == action }

    /** Fires the alarm scheduled for [action] as the system would, after taking it off the schedule. */
    private fun fire(action: String) {
        waitUntil { alarm(action) != null }
        val operation = alarm(action)!!
        alarmManager.cancel(operation)
        // Proves the cancel worked; without it the waits after firing could pass on the old alarm.
        assertNull(alarm(action))
        operation.send()
        JobSupport.pump()
    }

    private fun onlineCode() = JobSupport.platformState().getAsJsonObject("online")
        .getAsJsonObject("alice")?.get("code")?.asString

    /**
     * A number below 0x1000000 as seven hex digits after "a", e.g. 0x12ab gives "a00012ab";
     * storing it first lets the test tell this report from earlier ones.
     */
    private fun newCode() = "a%07x".format(Random.nextInt(0x1000000)).also { PrefsManager(app()).putString("unique_id", it) }

    @Test fun connectedAppKeepsReportingOnline() {
        JobSupport.connected()
        val code = newCode()
        fire(AlarmReceiver.BROADCAST_ASYNC_ONLINE)
        waitUntil { onlineCode() == code }
        waitUntil { alarm(AlarmReceiver.BROADCAST_ASYNC_ONLINE) != null }
    }

    @Test fun alarmsSkipTheWorkWhenNotConnectedButStayArmed() {
        JobSupport.login("alice", "alice123")
        val code = newCode()
        AlarmReceiver.repeatOnline(app())
        fire(AlarmReceiver.BROADCAST_ASYNC_ONLINE)
        waitUntil { alarm(AlarmReceiver.BROADCAST_ASYNC_ONLINE) != null }
        // Without a connection the receiver must not report; the fixed pause and pump give a wrong
        // report time to land before the check.
        Thread.sleep(500)
        JobSupport.pump()
        assertNotEquals(code, onlineCode())
    }

    @Test fun channelListIsFetchedAMinuteAfterItsAlarm() {
        JobSupport.login("alice", "alice123")
        val prefs = PrefsManager(app())
        prefs.setConnected(true)
        AlarmReceiver.repeatChannelList(app())
        fire(AlarmReceiver.BROADCAST_ASYNC_CHANNEL_LIST)
        assertTrue(alarm(AlarmReceiver.BROADCAST_ASYNC_CHANNEL_LIST) != null)
        // Main looper time moves 59 s ahead and background work is pumped: the fetch must not have
        // run yet, so the channel list stays empty until the next second completes the minute.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59))
        repeat(10) { JobSupport.pump(); Thread.sleep(50) }
        assertEquals("", prefs.accessChannels)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        waitUntil { listOf("Alpha", "Bravo", "Charlie").all { it in prefs.accessChannels } }
    }

    @Test fun bootStartsTheLoginScreenOnTheDefaultChannel() {
        JobSupport.login("alice", "alice123")
        val prefs = PrefsManager(app())
        prefs.currentChannel = "Charlie"
        // Drains the activities started so far, so the null checks below see only what the boot
        // broadcasts start.
        while (shadowOf(app()).nextStartedActivity != null) Unit
        app().sendBroadcast(Intent(AlarmReceiver.BROADCAST_BOOT_COMPLETED)) // in the foreground: nothing
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertNull(shadowOf(app()).nextStartedActivity)
        assertEquals("Charlie", prefs.currentChannel)
        // One process with service importance makes the app count as not in the foreground, so the
        // next boot broadcast acts: the channel resets at once and the login screen starts only
        // later.
        shadowOf(app().getSystemService(ActivityManager::class.java)).setProcesses(listOf(ActivityManager.RunningAppProcessInfo(app().packageName, 1, null)
            .apply { importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE }))
        app().sendBroadcast(Intent(AlarmReceiver.BROADCAST_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(prefs.defaultChannel, prefs.currentChannel)
        assertNull(shadowOf(app()).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val started = shadowOf(app()).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, started.component?.className)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
