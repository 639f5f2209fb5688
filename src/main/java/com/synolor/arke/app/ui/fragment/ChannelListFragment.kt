/*
 * Shows the server's channels and their users in a RecyclerView backed by ChannelListAdapter, and
 * drives voice actions from that list. When the Humla service binds, onServiceBound builds the
 * adapter and starts a coroutine loop that fetches access channels from Repository, stores them as
 * JSON through PrefsManager, and has the adapter reload and redraw; later passes repeat every
 * minute until job is cancelled. Service observer callbacks redraw the list on channel and user
 * events, and clicking a channel joins it and records it in preferences. Clicking another user
 * opens an action mode whose call item starts a one-to-one call, carried by text messages
 * exchanged with that user's session and tracked through currentClickUserSession and callDialog.
 */
package com.synolor.arke.app.ui.fragment

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.PorterDuff
import android.media.AudioManager
import android.os.Bundle
import android.os.RemoteException
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.view.ActionMode
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.Gson
import com.synolor.arke.R
import com.synolor.arke.Settings
import com.synolor.arke.app.adapter.ChannelListAdapter
import com.synolor.arke.app.adapter.UserListAdapter2
import com.synolor.arke.app.bean.UserData
import com.synolor.arke.app.network.Repository
import com.synolor.arke.app.network.data
import com.synolor.arke.app.network.errorPrint
import com.synolor.arke.app.network.isOK
import com.synolor.arke.app.ui.activity.MumlaActivity
import com.synolor.arke.app.ui.custom.CallDialog
import com.synolor.arke.app.ui.custom.UserActionModeCallback
import com.synolor.arke.app.utils.IFragment
import com.synolor.arke.app.utils.LauUtil
import com.synolor.arke.app.utils.PrefsManager
import com.synolor.arke.app.utils.realName
import com.synolor.arke.app.utils.toast
import com.synolor.arke.channel.ChatTargetProvider
import com.synolor.arke.channel.OnChannelClickListener
import com.synolor.arke.databinding.FragmentChannelListBinding
import com.synolor.arke.db.DatabaseProvider
import com.synolor.arke.util.HumlaServiceFragment

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import se.lublin.humla.IHumlaService
import se.lublin.humla.model.Channel
import se.lublin.humla.model.IChannel
import se.lublin.humla.model.IMessage
import se.lublin.humla.model.IUser
import se.lublin.humla.util.HumlaException
import se.lublin.humla.util.HumlaObserver
import se.lublin.humla.util.IHumlaObserver

/**
 * Acts as the adapter's channel and user click listener and as a preference listener, so the
 * adapter and preferences call back into it. The hosting activity must implement
 * ChatTargetProvider and DatabaseProvider, which onAttach checks.
 */
class ChannelListFragment : HumlaServiceFragment(),
    OnChannelClickListener,
    SharedPreferences.OnSharedPreferenceChangeListener,
    UserListAdapter2.OnUserClickListener {

    companion object {
        /**
         * Each mask is a single bit above the 32-bit range (bit 32 and bit 33), so neither
         * overlaps any non-negative Int value.
         */
        const val CHANNEL_ID_MASK = 0x100000000L
        const val USER_ID_MASK = 0x200000000L
    }

    private val TAG = "ChannelListFragment"

    private var _binding: FragmentChannelListBinding? = null
    /**
     * Throws NullPointerException if read before onCreateView has set _binding.
     */
    private val binding get() = _binding!!

    /**
     * Read from the arguments on every access; requireArguments throws if the fragment has no
     * arguments, and a missing "pinned" key reads as false.
     */
    private val isShowingPinnedChannels: Boolean
        get() = requireArguments().getBoolean("pinned")

    private var mTargetProvider: ChatTargetProvider? = null
    private var mDatabaseProvider: DatabaseProvider? = null
    var mChannelListAdapter: ChannelListAdapter? = null
    private var mSettings: Settings? = null
    /**
     * Set at the end of onServiceBound; channel clicks and call messages use this field, while the
     * menu and observer code read the inherited service instead.
     */
    private var mService: IHumlaService? = null
    private var prefsManager: PrefsManager? = null

    private var mActionMode: ActionMode? = null

    /**
     * currentClickUser is compared on a second click to close the action mode, the name is passed
     * to startOne2OneChatting, and the session marks the callee of a pending call until a cancel,
     * reject, busy, end or departure clears it.
     */
    var currentClickUser: String? = null
    var currentClickUserName: String? = null
    var currentClickUserSession: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called and the mute
        // and deafen items never appear.
        setHasOptionsMenu(true)
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)

        try {
            mTargetProvider = getActivity() as ChatTargetProvider? // Ensure parent activity implements ChatTargetProvider
        } catch (e: ClassCastException) {
            throw ClassCastException(getActivity().toString() + " must implement ChatTargetProvider")
        }

        try {
            mDatabaseProvider = getActivity() as DatabaseProvider? // Ensure parent activity implements DatabaseProvider
        } catch (e: ClassCastException) {
            throw ClassCastException(getActivity().toString() + " must implement DatabaseProvider")
        }

        mSettings = Settings.getInstance(activity)
        // Unregistered in onDestroy, so show_user_count changes reach the adapter for the
        // fragment's whole life.
        PreferenceManager.getDefaultSharedPreferences(activity).registerOnSharedPreferenceChangeListener(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        _binding = FragmentChannelListBinding.inflate(inflater, container, false)
        binding.channelUsers.layoutManager = LinearLayoutManager(activity)
        prefsManager = PrefsManager(context)
        MUMBLE_channel = prefsManager!!.currentChannel
        return binding.getRoot()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        registerForContextMenu(binding.channelUsers)
        // Unregistered in onDetach; each Bluetooth SCO audio state change triggers a menu refresh
        // through mBluetoothReceiver.
        requireActivity().registerReceiver(
            mBluetoothReceiver,
            IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED))
    }

    override fun onDetach() {
        requireActivity().unregisterReceiver(mBluetoothReceiver)
        super.onDetach()
    }

    override fun onDestroy() {
        super.onDestroy()
        PreferenceManager.getDefaultSharedPreferences(activity).unregisterOnSharedPreferenceChangeListener(this)
        job?.cancel()
    }

    override fun getServiceObserver(): IHumlaObserver {
        return mServiceObserver
    }

    /**
     * The adapter is built only on the first bind, which also starts the sync loop; later binds
     * just hand the new service to the existing adapter.
     */
    override fun onServiceBound(service: IHumlaService) {
        try {
            if (mChannelListAdapter == null) setupChannelList()
            else mChannelListAdapter?.setService(service)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }

        mService = service
    }

    /**
     * Icons are updated only while connected; otherwise the items keep the icons they were
     * inflated with.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        val muteItem = menu.findItem(R.id.menu_mute_button)
        val deafenItem = menu.findItem(R.id.menu_deafen_button)

        if (service != null && service!!.isConnected) {
            val session = service!!.HumlaSession()
            val a =
                requireActivity().theme.obtainStyledAttributes(intArrayOf(android.R.attr.textColorPrimaryInverse))
            // Opaque white is used when the theme lacks the attribute.
            val inverseColor = a.getColor(0, Color.WHITE)
            a.recycle()

            val currentUser = session.sessionUser
            muteItem.setIcon(
                if (currentUser.isSelfMuted)
                    R.drawable.ic_action_microphone_muted
                else
                    R.drawable.ic_action_microphone)

            deafenItem.setIcon(
                if (currentUser.isSelfDeafened)
                    R.drawable.ic_action_audio_muted
                else
                    R.drawable.ic_action_audio)

            // mutate gives each icon its own drawable state, so the MULTIPLY tint with the theme's
            // inverse text color does not change other users of the same resource.
            muteItem.icon!!.mutate().setColorFilter(inverseColor, PorterDuff.Mode.MULTIPLY)
            deafenItem.icon!!.mutate().setColorFilter(inverseColor, PorterDuff.Mode.MULTIPLY)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_channel_list, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean   {
        if (service != null && service!!.isConnected) {
            val session = service!!.HumlaSession()
            when (item.itemId) {
                R.id.menu_mute_button -> {
                    val newMuteState: Boolean
                    val currentUser = session.sessionUser
                    newMuteState = !currentUser.isSelfMuted
                    // Muting keeps the current deafen state, while unmuting always clears deafen:
                    // a muted and deafened user who unmutes sends (false, false).
                    session.setSelfMuteDeafState(newMuteState, newMuteState and currentUser.isSelfDeafened)
                    // Makes onPrepareOptionsMenu run again so the icons show the new state.
                    requireActivity().supportInvalidateOptionsMenu()
                    return true
                }
                R.id.menu_deafen_button -> {
                    val newDeafenState: Boolean
                    val currentUser = session.sessionUser
                    newDeafenState = !currentUser.isSelfDeafened
                    // Mute follows deafen both ways, so undeafening sends (false, false) and also
                    // unmutes a user who had muted separately.
                    session.setSelfMuteDeafState(newDeafenState, newDeafenState)
                    requireActivity().supportInvalidateOptionsMenu()
                    return true
                }
            }
        }

        // Unhandled items, and every item while disconnected, fall through to the default
        // handling.
        return super.onOptionsItemSelected(item)
    }

    private var job: Job? = null

    /**
     * Needs binding, the bound service and the activity's database; the !! calls throw if onAttach
     * has not set mDatabaseProvider and mSettings.
     */
    private fun setupChannelList() {
        mChannelListAdapter = ChannelListAdapter(activity, (service as IHumlaService), mDatabaseProvider!!.database,
                childFragmentManager, isShowingPinnedChannels, mSettings!!.shouldShowUserCount()).apply {
            setOnChannelClickListener(this@ChannelListFragment)
        }

        mChannelListAdapter?.setOnUserClickListener(this)

        with(binding) {
            channelUsers.adapter = mChannelListAdapter
            mChannelListAdapter?.notifyDataSetChanged()
        }

        // The refresh loop starts with an immediate fetch, so an empty list is filled at once.
        syncChannelList(true)

    }

    // Fetches the access channels at once when isFirst is set, otherwise refreshes after a minute; then loops.
    private fun syncChannelList(isFirst: Boolean = false) {
        job?.cancel()
        // Runs on Main because passes touch the adapter directly; the scope is not tied to the
        // fragment lifecycle, so only cancelling job stops it.
        job = CoroutineScope(Dispatchers.Main).launch {
            if (isFirst) {
                // Suspends until the request completes; on failure the error is printed and the
                // loop still moves on to the one-minute passes.
                val response = Repository.getUserChannels()
                if (response.isOK) {
                    // With no context the response is dropped and the stored access channels stay
                    // as they were.
                    this@ChannelListFragment.context?.let {
                        // This write runs in lifecycleScope, not as a child of job, so cancelling
                        // job does not stop a write already launched; the adapter reload then
                        // switches back to Main.
                        lifecycleScope.launch(Dispatchers.IO) {
                            PrefsManager(it).setAccessChannels(Gson().toJson(response.data()))

                            withContext(Dispatchers.Main) {
                                mChannelListAdapter?.apply {
                                    getAccessChannels()
                                    updateChannels()
                                    notifyDataSetChanged()
                                }
                            }
                        }
                    }
                } else {
                    response.errorPrint()
                }

            } else {
                // Later passes only make the adapter reload and redraw without calling Repository;
                // fresh server data arrives only through a pass started with isFirst true.
                delay(60000)
                mChannelListAdapter?.apply {
                    getAccessChannels()
                    updateChannels()
                    notifyDataSetChanged()
                }
            }

            // Each pass ends by launching the next one and overwriting job, so job only ever
            // refers to the latest pass, which is the one onDestroy cancels. A start from an
            // access update cancels the running pass first.
            syncChannelList()
        }
    }

    /**
     * While disconnected or before the service is bound, only the drawer header is updated.
     */
    override fun onChannelClick(channel: IChannel) {
        prefsManager = PrefsManager(context)

        mService?.apply {
            if (!isConnected) {
                return@apply
            }

            // The chat target is switched before the preference writes and the join request.
            mTargetProvider!!.setChatTarget(ChatTargetProvider.ChatTarget(channel))

            // The preference writes run on IO and are not awaited, so joinChannel below is sent
            // without waiting for them.
            CoroutineScope(Dispatchers.IO).launch {
                val manager = prefsManager ?: return@launch

                // The change sound plays only when the stored channel differs; clicking the
                // channel already stored plays nothing.
                if (manager.currentChannel != channel.name) {
                    withContext(Dispatchers.Main) {
                        LauUtil.playRing(context, R.raw.change_channel)
                    }
                }

                manager.apply {
                    this.currentChannel = channel.name
                    // Keys are the login name plus "-c" and "-cid", so each login keeps its own
                    // last channel.
                    this.putString(this.loginName + "-c", channel.name)
                    mChannelListAdapter?.accessChannelObj?.let { access ->
                        val data = access.data?.find { it.channelName == channel.name }
                        // Looks up the clicked channel by name in the adapter's access list; with
                        // no match the id becomes 0 and the alias empty, and with no access object
                        // the stored id and alias are left unchanged.
                        this.currentChannelId = data?.channelId?.toInt() ?: 0
                        this.putInt(this.loginName + "-cid", this.currentChannelId)
                        this.currentChannelAlias = data?.channelAlias ?: ""
                    }
                }
            }

            HumlaSession().joinChannel(channel.id)
        }

        (getContext() as IFragment?)?.updateDrawerHeader()
    }

    /**
     * Only show_user_count is handled, and its value is read back through Settings rather than
     * from sharedPreferences.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        if ("show_user_count" == key) {
            mChannelListAdapter?.setShowChannelUserCount(mSettings!!.shouldShowUserCount())
        }
    }

    private val mBluetoothReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Broadcasts may arrive while no activity is attached; this check keeps
            // requireActivity from throwing.
            if (activity == null) return
            requireActivity().supportInvalidateOptionsMenu()
        }
    }

    private val mServiceObserver: IHumlaObserver = object : HumlaObserver() {
        override fun onConnected() {
            super.onConnected()

            // Restores the adapter that onDisconnected removed; the adapter itself is kept across
            // disconnects.
            if (mChannelListAdapter != null) {
                binding.channelUsers.adapter = mChannelListAdapter
            }

        }

        override fun onDisconnected(e: HumlaException?) {
            binding.channelUsers.adapter = null
        }

        override fun onUserJoinedChannel(user: IUser, newChannel: IChannel, oldChannel: IChannel) {
            mChannelListAdapter?.updateChannels()
            mChannelListAdapter?.notifyDataSetChanged()

            // Only the local user's own moves scroll the list; moves by others just redraw it.
            if (service.isConnected && service.HumlaSession().sessionId == user.session) {
                // Scroll the channel view to the newly added channel.
                scrollToChannel(newChannel.id)
            }
        }

        override fun onChannelAdded(channel: IChannel) {
            mChannelListAdapter?.updateChannels()
            mChannelListAdapter?.notifyDataSetChanged()
        }

        override fun onChannelRemoved(channel: IChannel) {
            mChannelListAdapter?.updateChannels()
            mChannelListAdapter?.notifyDataSetChanged()
        }

        override fun onChannelStateUpdated(channel: IChannel) {
            mChannelListAdapter?.updateChannels()
            mChannelListAdapter?.notifyDataSetChanged()
        }

        override fun onUserConnected(user: IUser) {
            mChannelListAdapter?.updateChannels()
            mChannelListAdapter?.notifyDataSetChanged()
        }

        override fun onUserRemoved(user: IUser, reason: String, finalChannel: Channel) {
            // Once disconnected, the list is not redrawn and the pending call is not checked.
            if (!service.isConnected) {
                return
            }

            mChannelListAdapter?.updateChannels()
            mChannelListAdapter?.notifyDataSetChanged()

            val session = user.session

            // If the departing user is the pending callee, the ring stops and a showing dialog
            // closes with an offline notice; a dialog that is already closed gets no notice.
            if (currentClickUserSession != null && session == currentClickUserSession) {
                currentClickUserSession = null
                LauUtil.stopLoopRing(context, R.raw.call)
                callDialog?.let {
                    if (it.isShowing) {
                        it.dismiss()
                        toast(getString(R.string.one2one_offline_now,
                            context.realName(user.name)))
                    }
                }
            }
        }

        override fun onUserStateUpdated(user: IUser) {
            mChannelListAdapter?.animateUserStateUpdate(user, binding.channelUsers)
            activity?.supportInvalidateOptionsMenu()
        }

        override fun onUserTalkStateUpdated(user: IUser) {
            mChannelListAdapter?.animateUserStateUpdate(user, binding.channelUsers)
        }

        override fun onMessageLogged(message: IMessage?) {
            super.onMessageLogged(message)
            // Messages arriving as null are ignored; title is the sender's display name used in
            // the reject and busy notices.
            val title = if (message!=null) {
                activity.realName(message.actorName)
            } else {
                return
            }

            // Known command strings drive the channel refresh and the one-to-one call; any other
            // text has no effect here.
            when (message.message) {
                "EGO_APP_ACCESS_CHANNEL_UPDATE" -> syncChannelList(true)

                "EGO_APP_ONE_2_ONE_RESOLVE" -> {
                    // Stops the ring and closes the dialog, then joins the root subchannel named
                    // from both sessions, e.g. own session 5 and sender 9 give tmp-5-to-9; with no
                    // such subchannel no join is made, but chatting still starts.
                    LauUtil.stopLoopRing(context, R.raw.call)
                    callDialog?.dismiss()

                    mService?.HumlaSession()?.let { session ->
                        session.rootChannel.subchannels.find {
                            it.name == "tmp-${session.sessionId}-to-${message.actor}"
                        }?.let {
                            session.joinChannel(it.id)
                        }
                    }

                    (context as IFragment?)?.startOne2OneChatting(currentClickUserName ?: "", message.actor)
                }

                "EGO_APP_ONE_2_ONE_REJECT" -> if (message.actor == currentClickUserSession) {
                    // Reject and busy apply only when the sender is the pending callee; both stop
                    // the ring, close the dialog, clear the pending session and name the sender.
                    LauUtil.stopLoopRing(context, R.raw.call)
                    callDialog?.dismiss()
                    currentClickUserSession = null
                    toast(getString(R.string.one2one_reject_you, title))
                }

                "EGO_APP_ONE_2_ONE_BUSY" -> if (message.actor == currentClickUserSession) {
                    LauUtil.stopLoopRing(context, R.raw.call)
                    callDialog?.dismiss()
                    currentClickUserSession = null
                    toast(getString(R.string.one2one_wait, title))
                }

                "EGO_APP_ONE_2_ONE_END" -> if (message.actor == currentClickUserSession) {
                    // End stops the ring and clears the pending session but leaves the dialog as
                    // it is.
                    LauUtil.stopLoopRing(context, R.raw.call)
                    currentClickUserSession = null
                }
            }
        }
    }

    /**
     * The position comes from the adapter; the !! throws if setupChannelList has not run.
     */
    fun scrollToChannel(channelId: Int) {
        val channelPosition = mChannelListAdapter!!.getChannelPosition(channelId)
        binding.channelUsers.scrollToPosition(channelPosition)
    }

    fun scrollToUser(userId: Int) {
        val userPosition = mChannelListAdapter!!.getUserPosition(userId)
        binding.channelUsers.scrollToPosition(userPosition)
    }

    //One 2 One Call
    var callDialog: CallDialog? = null

    override fun onUserClick(userData: UserData, user: IUser?) {
        // Compares the account with the stored login name; clicking yourself only shows a notice.
        val isSelf = userData.account == PrefsManager(requireContext()).loginName
        if (isSelf) {
            toast(getString(R.string.one2one_to_self))
            return
        }

        // A second click on the same user closes the open action mode, and a click on another user
        // while a mode is open is ignored.
        if (mActionMode != null) {
            if (currentClickUser != null && userData.user_id == currentClickUser) {
                mActionMode!!.finish()
            }
        } else {
            currentClickUser = userData.user_id
            currentClickUserName = userData.display_name
            // Null when the fragment has no activity, which leaves mActionMode null.
            mActionMode = (activity as MumlaActivity?)?.startSupportActionMode(
                object : UserActionModeCallback(userData.display_name) {
                    override fun onDestroyActionMode(mode: ActionMode) {
                        super.onDestroyActionMode(mode)
                        // Clearing the field lets the next user click open a new mode.
                        mActionMode = null
                    }

                    override fun onActionItemClicked(mode: ActionMode, item: MenuItem?): Boolean {
                        item?.let {
                            when (it.itemId) {
                                R.id.menu_call -> {
                                    // The mode closes first, so onDestroyActionMode clears
                                    // mActionMode before the call starts.
                                    mActionMode?.finish()
                                    if (user != null) {
                                        // A user whose channel is temporary is not called; only
                                        // the wait notice is shown.
                                        if (user.channel!!.isTemporary) {
                                            toast(getString(R.string.one2one_wait, userData.display_name))
                                        } else {
                                            context?.let {
                                                // The callee's session is recorded, the dialog shown
                                                // and the ring started before EGO_APP_ONE_2_ONE is
                                                // sent, so a quick reply already finds
                                                // currentClickUserSession set.
                                                currentClickUserSession = user.session
                                                callDialog = CallDialog.Builder(it)
                                                    .setTitle(getString(R.string.one2one_calling))
                                                    .setMessage(getString(R.string.one2one_to, userData.display_name))
                                                    .showCallStop { dialog ->
                                                        dialog.dismiss()
                                                        // Cancelling stops the ring, clears the pending
                                                        // session and tells the callee with
                                                        // EGO_APP_ONE_2_ONE_CANCEL.
                                                        LauUtil.stopLoopRing(context, R.raw.call)
                                                        toast(getString(R.string.one2one_you_cancel))
                                                        currentClickUserSession = null
                                                        mService?.HumlaSession()?.let { session ->
                                                            session.sendUserTextMessage(user.session, "EGO_APP_ONE_2_ONE_CANCEL")
                                                        }
                                                    }
                                                    .create()
                                                callDialog?.show()
                                                LauUtil.playLoopRing(context, R.raw.call)

                                                mService?.HumlaSession()?.let { session ->
                                                    session.sendUserTextMessage(user.session, "EGO_APP_ONE_2_ONE")
                                                }
                                            }
                                        }
                                    } else {
                                        toast(getString(R.string.one2one_offline, userData.display_name))
                                    }
                                }
                            }
                        }

                        // Every click is reported as handled, including items other than menu_call
                        // and null items.
                        return true
                    }
                }
            )
        }
    }

    private var MUMBLE_channel: String? = null
}
