/*
 * Robolectric tests that drive push-to-talk through the on-screen PTT view and key broadcasts, and
 * check both the app's bar and what a peer session sees. Each test gets a connected activity and
 * service from JobSupport and adds the peer "bob" through joinApp. It then alternates one action
 * (a touch, a key broadcast, bob's talk state or a text message) with a waitUntil on the resulting
 * state. Within a test the order matters: each step starts from the idle "Press to talk/" bar that
 * the step before leaves behind.
 */
package com.synolor.arke

import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.synolor.arke.JobSupport.broadcast
import com.synolor.arke.JobSupport.touch
import com.synolor.arke.JobSupport.waitUntil
import com.synolor.arke.app.ui.activity.MumlaActivity
import com.synolor.arke.app.utils.PrefsManager
import com.synolor.arke.receiver.KeyReceiver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import se.lublin.humla.HumlaService
import se.lublin.humla.model.TalkState

@RunWith(RobolectricTestRunner::class)
class PttTest {
    @After fun after() = JobSupport.tearDown()

    /**
     * Reads the bar as "label/speaker". When idle the speaker name is empty, so the bar reads
     * "Press to talk/", and while the app talks it reads "Arke/Alice".
     */
    private fun bar(a: MumlaActivity) =
        a.findViewById<TextView>(R.id.channel_label).text.toString() + "/" + a.findViewById<TextView>(R.id.speaker_name).text

    /** Job 7: the PTT bar talks (the peer hears the app), and a talking peer shows as listening with its name. */
    @Test fun barTalksAndPeerShowsAsListening() {
        val activity = JobSupport.connected(JobSupport.DRAWER_CHANNEL_LIST).get()
        val service = JobSupport.service!!
        // bob must have joined before any press, because every later wait either reads bob's view
        // of the app's user (service.sessionId) or drives bob's talk state.
        val bob = JobSupport.peer("bob").also { JobSupport.joinApp(it) }
        val ptt = activity.findViewById<View>(R.id.pushToTalkView)
        touch(ptt, MotionEvent.ACTION_DOWN)
        // Waits on both sides: the bar shows the app as speaker, and bob's session sees the app's
        // user as TALKING, so the talk reached the peer and not only the UI.
        waitUntil { bar(activity) == "Arke/Alice" && bob.session.getUser(service.sessionId).talkState == TalkState.TALKING }
        touch(ptt, MotionEvent.ACTION_UP)
        waitUntil { bar(activity) == "Press to talk/" && bob.session.getUser(service.sessionId).talkState == TalkState.PASSIVE }
        bob.session.setTalkingState(true)
        waitUntil { bar(activity) == "Listening/Bob" }
        bob.session.setTalkingState(false)
        waitUntil { bar(activity) == "Press to talk/" }
    }

    /** PTT keys: error while offline, take-over by priority (EGO_APP_PTT_TALK_STOP), listen-only, busy, told to stop. */
    @Test fun keyBranches() {
        // Logs in and trusts the server but opens the main screen without connecting, so the first
        // key press meets no voice connection and the bar shows "Disconnected/".
        JobSupport.login("alice", "alice123")
        JobSupport.trustServer()
        val activity = JobSupport.openMain(JobSupport.DRAWER_CHANNEL_LIST).get()
        broadcast(KeyReceiver.BROADCAST_SONIM_PTT_DOWN)
        waitUntil { bar(activity) == "Disconnected/" }
        broadcast(KeyReceiver.BROADCAST_SONIM_PTT_UP)
        waitUntil { bar(activity) == "Press to talk/" }

        val service = JobSupport.connect(activity)
        // The priority cases below rely on both the user config list being loaded and alice's
        // talkPriority being 2.
        waitUntil { PrefsManager(activity).userConfList != null && service.settings!!.talkPriority == 2 }
        val bob = JobSupport.peer("bob").also { JobSupport.joinApp(it) }
        // A lambda, so each call recounts the stop messages bob has received up to that moment.
        val stops = { bob.messages.count { it.message == "EGO_APP_PTT_TALK_STOP" } }
        // alice (2) outranks the talking bob (1): bob is told to stop and the app talks
        bob.session.setTalkingState(true)
        waitUntil { bar(activity) == "Listening/Bob" }
        broadcast(KeyReceiver.BROADCAST_E760_PTT_DOWN)
        // alice's priority of 2 beats bob's 1. Exactly one stop message goes to bob, and the app
        // takes the bar.
        waitUntil { stops() == 1 && service.isTalking && bar(activity) == "Arke/Alice" }
        broadcast(KeyReceiver.BROADCAST_E760_PTT_UP)
        // bob is still talking, so after the release the button returns to STATUS_PTT_LISTEN
        // rather than to idle.
        waitUntil { !service.isTalking && service.currentPttButtonStatus == HumlaService.STATUS_PTT_LISTEN }
        // an equal priority only listens
        service.settings!!.talkPriority = 1
        broadcast(KeyReceiver.BROADCAST_E760_PTT_DOWN)
        waitUntil { service.currentPttButtonStatus == HumlaService.STATUS_PTT_LISTEN_ONLY_PRESS }
        assertFalse(service.isTalking)
        // Still 1: a press at equal priority sends bob no further stop message.
        assertEquals(1, stops())
        broadcast(KeyReceiver.BROADCAST_E760_PTT_UP)
        bob.session.setTalkingState(false)
        waitUntil { bar(activity) == "Press to talk/" }
        // talking when a peer of equal priority starts: busy, the app stops
        broadcast(KeyReceiver.BROADCAST_E760_PTT_DOWN)
        waitUntil { service.isTalking }
        bob.session.setTalkingState(true)
        // The app talks first; bob then starts at equal priority, so the bar shows "Busy/" and the
        // app's talk ends.
        waitUntil { bar(activity) == "Busy/" && !service.isTalking }
        broadcast(KeyReceiver.BROADCAST_E760_PTT_UP)
        bob.session.setTalkingState(false)
        waitUntil { bar(activity) == "Press to talk/" }
        // a peer's EGO_APP_PTT_TALK_STOP ends the app's talk
        broadcast(KeyReceiver.BROADCAST_E760_PTT_DOWN)
        waitUntil { bob.session.getUser(service.sessionId).talkState == TalkState.TALKING }
        // bob sends the stop text straight to the app's session. The wait checks that the app
        // stops and that bob sees it as PASSIVE again.
        bob.session.sendUserTextMessage(service.sessionId, "EGO_APP_PTT_TALK_STOP")
        waitUntil { !service.isTalking && bob.session.getUser(service.sessionId).talkState == TalkState.PASSIVE }
    }

    /** KeyReceiver.canTalk: only a talk priority above the current speaker's may interrupt. */
    @Test fun canTalkPriorities() {
        JobSupport.connected()
        val service = JobSupport.service!!
        val prefs = PrefsManager(service)
        waitUntil { prefs.userConfList != null }
        val bob = JobSupport.peer("bob").also { JobSupport.joinApp(it) }
        // With no current speaker, canTalk is false.
        assertFalse("nobody talks", KeyReceiver.canTalk(service))
        bob.session.setTalkingState(true)
        waitUntil { service.getCurrentSpeaker() == bob.session.sessionId }
        // alice's priority against bob's 1: only a priority strictly above (2) may interrupt;
        // equal (1) and lower (0) may not.
        val cases = mapOf(2 to true, 1 to false, 0 to false)
        for ((priority, expected) in cases) {
            service.settings!!.talkPriority = priority
            assertEquals("priority $priority over bob's 1", expected, KeyReceiver.canTalk(service))
        }
        val list = prefs.getString("user_conf_list")
        // Renames bob's account in the stored JSON, so the current speaker has no config entry and
        // counts as priority 0, which alice's 1 beats.
        prefs.setUserConfList(list.replace("\"account\":\"bob\"", "\"account\":\"nobody\""))
        service.settings!!.talkPriority = 1
        assertTrue("a speaker without config has priority 0", KeyReceiver.canTalk(service))
        // With an empty config list, canTalk is false even against a speaker who has no config.
        prefs.setUserConfList("")
        assertFalse("no config list", KeyReceiver.canTalk(service))
    }
}
