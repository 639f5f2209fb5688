package com.synolor.arke

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.view.menu.ActionMenuItemView
import android.widget.TextView
import com.synolor.arke.JobSupport.said
import com.synolor.arke.JobSupport.touch
import com.synolor.arke.JobSupport.waitUntil
import com.synolor.arke.app.ui.activity.MumlaActivity
import com.synolor.arke.app.ui.custom.CallDialog
import com.synolor.arke.app.ui.custom.One2OneDialog
import com.synolor.arke.app.ui.fragment.UserListFragment
import com.synolor.arke.app.utils.PrefsManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import se.lublin.humla.HumlaService
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CallTest {
    @After fun after() = JobSupport.tearDown()

    /** The app logged in as [account] with its client certificate (temporary channels need one), connected in Alpha. */
    private fun connectedAs(account: String, password: String): MumlaActivity {
        JobSupport.login(account, password)
        JobSupport.trustServer()
        val activity = JobSupport.openMain().get()
        waitUntil { Settings.getInstance(activity).isUsingCertificate }
        val service = JobSupport.connect(activity)
        waitUntil { runCatching { service.sessionChannel.name == "Alpha" }.getOrDefault(false) }
        return activity
    }

    private fun ringing(): CallDialog? = ShadowDialog.getShownDialogs().filterIsInstance<CallDialog>().lastOrNull { it.isShowing }

    private fun call(from: JobSupport.Peer, text: String = "EGO_APP_ONE_2_ONE") =
        from.session.sendUserTextMessage(JobSupport.service!!.sessionId, text)

    /** Job 9: a peer calls; accepting makes the temporary channel, answers RESOLVE and opens the call; END closes it, the app goes back when the caller leaves. */
    @Test fun acceptedCallRunsOnATemporaryChannel() {
        connectedAs("alice", "alice123")
        val service = JobSupport.service!!
        val bob = JobSupport.peer("bob")
        call(bob)
        waitUntil { ringing() != null }
        assertEquals("Call from Bob", ringing()!!.findViewById<TextView>(R.id.message).text.toString())
        ringing()!!.findViewById<View>(R.id.callStart).performClick()
        val room = "tmp-${bob.session.sessionId}-to-${service.sessionId}"
        waitUntil { said(bob, "EGO_APP_ONE_2_ONE_RESOLVE") == 1 && service.sessionChannel.name == room }
        assertTrue(service.sessionChannel.isTemporary)
        val chat = ShadowDialog.getLatestDialog() as One2OneDialog
        assertTrue(chat.isShowing)
        bob.session.joinChannel(service.sessionChannel.id)
        waitUntil { service.sessionChannel.users.size == 2 }
        // talking in the call: no priority take-over on a one-to-one channel, the app only listens
        bob.session.setTalkingState(true)
        waitUntil { service.currentPttButtonStatus == HumlaService.STATUS_PTT_LISTEN }
        touch(chat.callStartButton, MotionEvent.ACTION_DOWN)
        waitUntil { service.currentPttButtonStatus == HumlaService.STATUS_PTT_LISTEN_ONLY_PRESS }
        touch(chat.callStartButton, MotionEvent.ACTION_CANCEL) // a system gesture takes the touch: released
        waitUntil { service.currentPttButtonStatus == HumlaService.STATUS_PTT_LISTEN }
        touch(chat.callStartButton, MotionEvent.ACTION_DOWN)
        waitUntil { service.currentPttButtonStatus == HumlaService.STATUS_PTT_LISTEN_ONLY_PRESS }
        touch(chat.callStartButton, MotionEvent.ACTION_UP)
        bob.session.setTalkingState(false)
        call(bob, "EGO_APP_ONE_2_ONE_END")
        waitUntil { !chat.isShowing }
        bob.session.joinChannel(0)
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); service.sessionChannel.name == "Alpha" }
    }

    /** Callee branches: reject, the caller cancels (the next call rings again), accepting one of two ringing calls answers the other BUSY. */
    @Test fun calleeBranches() {
        connectedAs("alice", "alice123")
        val bob = JobSupport.peer("bob")
        val carol = JobSupport.peer("carol")
        val rings = JobSupport.loopSounds()
        call(bob)
        waitUntil { ringing() != null }
        rings.notifyResourceLoaded(R.raw.call, true) // the ring is loaded from now on
        ringing()!!.findViewById<View>(R.id.callStop).performClick()
        waitUntil { said(bob, "EGO_APP_ONE_2_ONE_REJECT") == 1 && ringing() == null }
        assertEquals("You rejected the call", ShadowToast.getTextOfLatestToast())

        rings.clearPlayed()
        call(bob)
        waitUntil { ringing() != null }
        assertTrue(rings.wasResourcePlayed(R.raw.call))
        call(bob, "EGO_APP_ONE_2_ONE_CANCEL")
        waitUntil { ringing() == null }
        assertEquals("Bob cancelled the call", ShadowToast.getTextOfLatestToast())

        call(bob)
        waitUntil { ringing() != null }
        val first = ringing()!!
        call(carol)
        waitUntil { ringing() != first }
        Thread.sleep(4000) // the voice server's rate limit (a burst of 5, then 1 a second) would drop the third message at once
        first.findViewById<View>(R.id.callStart).performClick()
        waitUntil { said(bob, "EGO_APP_ONE_2_ONE_RESOLVE") == 1 && said(carol, "EGO_APP_ONE_2_ONE_BUSY") == 1 }
        assertNull(ringing())
    }

    /** Calling a user (action mode, menu_call) rings the callee; its REJECT or BUSY ends the ringing with a notice; the app may cancel. */
    @Test fun callingAUser() {
        val activity = JobSupport.connected(JobSupport.DRAWER_USER_LIST).get()
        val service = JobSupport.service!!
        val bob = JobSupport.peer("bob")
        val list = activity.supportFragmentManager.findFragmentById(R.id.content_frame) as UserListFragment
        val bobData = PrefsManager(activity).userConfList!!.data!!.first { it.account == "bob" }
        fun find(v: View): View? = if (v is ActionMenuItemView && v.itemData.itemId == R.id.menu_call) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val dial = { n: Int ->
            list.onUserClick(bobData, service.getUser(bob.session.sessionId))
            JobSupport.pump()
            find(activity.window.decorView)!!.performClick()
            waitUntil { said(bob, "EGO_APP_ONE_2_ONE") == n && ringing() != null }
            assertEquals("Calling Bob", ringing()!!.findViewById<TextView>(R.id.message).text.toString())
        }
        dial(1)
        call(bob, "EGO_APP_ONE_2_ONE_REJECT")
        waitUntil { ringing() == null }
        assertEquals("Bob rejected the call", ShadowToast.getTextOfLatestToast())
        dial(2)
        call(bob, "EGO_APP_ONE_2_ONE_BUSY")
        waitUntil { ringing() == null }
        assertEquals("Bob is busy, please wait", ShadowToast.getTextOfLatestToast())
        dial(3)
        Thread.sleep(3000) // the voice server's rate limit, as in calleeBranches
        ringing()!!.findViewById<View>(R.id.callStop).performClick()
        waitUntil { said(bob, "EGO_APP_ONE_2_ONE_CANCEL") == 1 && ringing() == null }
    }

    /**
     * Auto-answer (carol's platform config): a call is taken without ringing; another caller meanwhile gets BUSY.
     * Then the same name connects elsewhere: the server removes the app from the temporary channel, the banner shows the lost connection.
     */
    @Test fun autoAnswerTakesTheCallAndAnswersBusyMeanwhile() {
        val activity = connectedAs("carol", "carol123")
        val service = JobSupport.service!!
        waitUntil { service.settings!!.isAutoAnswer }
        val bob = JobSupport.peer("bob")
        val alice = JobSupport.peer("alice")
        call(bob)
        waitUntil { said(bob, "EGO_APP_ONE_2_ONE_RESOLVE") == 1 && service.sessionChannel.isTemporary }
        assertNull(ringing())
        call(alice)
        waitUntil { said(alice, "EGO_APP_ONE_2_ONE_BUSY") == 1 }
        JobSupport.peer("carol", service.sessionUser.name)
        val banner = activity.findViewById<TextView>(R.id.err_msg)
        waitUntil { banner.text.startsWith(activity.getString(R.string.prompt_disconnected) + "\n") }
    }
}
