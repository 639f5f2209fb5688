package com.synolor.arke

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.synolor.arke.JobSupport.texts
import com.synolor.arke.JobSupport.waitUntil
import com.synolor.arke.app.utils.PrefsManager
import com.synolor.arke.channel.comment.ChannelDescriptionFragment
import com.synolor.arke.channel.comment.UserCommentFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The main screen's drawer screens: current channel (job 4), channel list (5), user list (6), description and comment (22). */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @After fun after() = JobSupport.tearDown()

    private fun screen(activity: AppCompatActivity) =
        activity.supportFragmentManager.findFragmentById(R.id.content_frame)!!.requireView().findViewById<RecyclerView>(R.id.channelUsers)

    /** The list's row views whose text view [id] reads [text]. */
    private fun row(list: RecyclerView, id: Int, text: String): View? =
        (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(id)?.text?.toString() == text }

    /** Job 4: home shows the current channel (alias and name) and follows a channel change. */
    @Test fun homeShowsTheCurrentChannel() {
        val activity = JobSupport.connected().get()
        val name = { activity.findViewById<TextView>(R.id.channel_name).text.toString() }
        waitUntil { name() == "Alpha Team (Alpha)" }
        val service = JobSupport.service!!
        service.joinChannel(service.rootChannel.subchannels.first { it.name == "Bravo" }.id)
        waitUntil { name() == "Bravo Team (Bravo)" }
    }

    /** Job 5: only the account's channels are listed, a channel lists its members, a tap joins it. */
    @Test fun channelListShowsAccessibleChannelsWithUsersAndTapJoins() {
        val activity = JobSupport.connected(JobSupport.DRAWER_CHANNEL_LIST, "bob", "bob12345").get()
        JobSupport.joinApp(JobSupport.peer("carol"))
        val list = screen(activity)
        waitUntil { texts(list).containsAll(listOf("Alpha Team", "Bravo Team")) }
        assertEquals(listOf("Alpha Team", "Bravo Team"), texts(list).filter { it.endsWith(" Team") }) // equal positions keep the server's order
        row(list, R.id.channel_row_name, "Alpha Team")!!.findViewById<View>(R.id.channel_row_expand).performClick()
        waitUntil { texts(list).contains("Carol") }
        row(list, R.id.channel_row_name, "Bravo Team")!!.performClick()
        waitUntil { JobSupport.service!!.sessionChannel.name == "Bravo" }
        assertEquals("Bravo", PrefsManager(activity).currentChannel)
    }

    /** Job 5: the channel list's menu mutes, then deafens (deafening mutes too). */
    @Test fun channelListMenuMutesAndDeafens() {
        val activity = JobSupport.connected(JobSupport.DRAWER_CHANNEL_LIST).get()
        val me = JobSupport.service!!.sessionUser
        shadowOf(activity).clickMenuItem(R.id.menu_mute_button)
        waitUntil { me.isSelfMuted && !me.isSelfDeafened }
        shadowOf(activity).clickMenuItem(R.id.menu_mute_button)
        waitUntil { !me.isSelfMuted }
        shadowOf(activity).clickMenuItem(R.id.menu_deafen_button)
        waitUntil { me.isSelfMuted && me.isSelfDeafened }
    }

    /** Job 6: the user list shows the team, members on the voice server marked online (light row). */
    @Test fun userListShowsOnlineState() {
        val activity = JobSupport.connected(JobSupport.DRAWER_USER_LIST).get()
        JobSupport.joinApp(JobSupport.peer("bob"))
        val list = screen(activity)
        val online = { name: String -> (row(list, R.id.user_row_name, name)?.findViewById<View>(R.id.user_row_title)?.background as? ColorDrawable)?.color }
        waitUntil { online("Bob") == Color.parseColor("#E2E1AB") }
        assertEquals(Color.GRAY, online("Carol"))
    }

    private fun commentOf(fragment: DialogFragment) = fragment.dialog?.findViewById<EditText>(R.id.comment_edit)?.text?.toString()

    /** Job 22: the user comment dialog shows a member's comment; the channel description dialog a channel's description. */
    @Test fun commentAndDescriptionDialogsShowTheServerText() {
        val activity = JobSupport.connected().get()
        val service = JobSupport.service!!
        val bob = JobSupport.peer("bob")
        bob.session.setUserComment(bob.session.sessionId, "<b>On duty</b>")
        waitUntil { service.getUser(bob.session.sessionId)?.comment == "<b>On duty</b>" }
        val comment = UserCommentFragment().apply { arguments = Bundle().apply { putInt("session", bob.session.sessionId) } }
        comment.show(activity.supportFragmentManager, "comment")
        waitUntil { commentOf(comment) == "<b>On duty</b>" }
        comment.dismiss()

        service.createChannel(0, "tmp-brief", "<i>Briefing</i>", 0, true)
        waitUntil { service.sessionChannel.name == "tmp-brief" }
        val description = ChannelDescriptionFragment().apply { arguments = Bundle().apply { putInt("channel", service.sessionChannel.id) } }
        description.show(activity.supportFragmentManager, "description")
        waitUntil { commentOf(description) == "<i>Briefing</i>" }
    }
}
