/*
 * Shows the server's channels and users in a RecyclerView and runs a one-to-one call handshake
 * with another user through text messages. When the Humla service binds, setupUserList builds the
 * adapter, attaches it and starts a coroutine chain. The chain first fetches the accessible
 * channels from the server, then refreshes the adapter every minute. The service observer keeps
 * the adapter in step with channel and user events and reacts to the call reply messages. Tapping
 * a user opens an action mode whose call item rings, shows a CallDialog and sends a request;
 * currentClickUserSession ties that outgoing call to later replies, removals and cancellation.
 */
package com.synolor.arke.app.ui.fragment

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.media.AudioManager
import android.os.Bundle
import android.os.RemoteException
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.view.ActionMode
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.Gson
import com.synolor.arke.R
import com.synolor.arke.Settings
import com.synolor.arke.app.adapter.UserListAdapter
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
import com.synolor.arke.databinding.FragmentChannelListBinding
import com.synolor.arke.db.DatabaseProvider
import com.synolor.arke.util.HumlaServiceFragment

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import se.lublin.humla.IHumlaService
import se.lublin.humla.model.Channel
import se.lublin.humla.model.IChannel
import se.lublin.humla.model.IMessage
import se.lublin.humla.model.IUser
import se.lublin.humla.util.HumlaException
import se.lublin.humla.util.HumlaObserver
import se.lublin.humla.util.IHumlaObserver

/**
 * Serves as the adapter's click listener and as a listener on the default SharedPreferences,
 * registered in onAttach and unregistered in onDestroy.
 */
class UserListFragment : HumlaServiceFragment(), UserListAdapter.OnUserClickListener,OnSharedPreferenceChangeListener {
    private val TAG = "UserListFragment"
    private var _binding: FragmentChannelListBinding? = null

    /**
     * Throws if read before onCreateView has set _binding, so observer callbacks that touch
     * binding expect the view to exist.
     */
    private val binding get() = _binding!!
    var mUserListAdapter: UserListAdapter? = null
    private var mTargetProvider: ChatTargetProvider? = null
    private var mDatabaseProvider: DatabaseProvider? = null
    private var mSettings: Settings? = null
    private var mService: IHumlaService? = null
    var callDialog: CallDialog? = null
    /**
     * Session id of the user being called; it is set when a call request is sent and cleared on
     * busy, reject, end, local cancel, or removal of that user.
     */
    var currentClickUserSession: Int? = null
    /**
     * user_id of the user whose action mode is open; a second tap on that same user closes the
     * action mode.
     */
    var currentClickUser: String? = null
    /**
     * Name passed to startOne2OneChatting when the callee accepts, or an empty string if it is
     * null.
     */
    var currentClickUserName: String? = null
    /**
     * Each syncChannelList call overwrites this, so it holds the latest coroutine in the chain and
     * that is the one onDestroy cancels.
     */
    private var job: Job? = null
    private val isShowingPinnedChannels: Boolean
        /**
         * requireArguments throws if the fragment has no arguments; a missing "pinned" key reads
         * as false.
         */
        private get() = requireArguments().getBoolean("pinned")

    private var mActionMode: ActionMode? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onAttach(act: Activity) {
        super.onAttach(act)
        try {
            // The host activity must act as both ChatTargetProvider and DatabaseProvider;
            // setupUserList later dereferences mDatabaseProvider with !!.
            mTargetProvider = activity as ChatTargetProvider?
        } catch (e: ClassCastException) {
            throw ClassCastException(activity.toString() + " must implement ChatTargetProvider")
        }

        try {
            mDatabaseProvider = activity as DatabaseProvider?
        } catch (e: ClassCastException) {
            throw ClassCastException(activity.toString() + " must implement DatabaseProvider")
        }

        mSettings = Settings.getInstance(act)
        // Needed for onSharedPreferenceChanged to see changes to show_user_count.
        PreferenceManager.getDefaultSharedPreferences(act).registerOnSharedPreferenceChangeListener(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentChannelListBinding.inflate(inflater, container, false)
        binding.channelUsers.layoutManager = LinearLayoutManager(activity)
        prefsManager = PrefsManager(context)
        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        registerForContextMenu(binding.channelUsers)

        // Every change in Bluetooth SCO audio state reaches mBluetoothReceiver; onDetach
        // unregisters it.
        requireActivity().registerReceiver(mBluetoothReceiver,
                IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED))


    }

    override fun onDetach() {
        requireActivity().unregisterReceiver(mBluetoothReceiver)
        super.onDetach()
    }

    /**
     * Broadcast receiver that listens for changes in the bluetooth SCO audio connection.
     */
    private val mBluetoothReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only invalidates the options menu; the intent's extras are not read.
            activity?.supportInvalidateOptionsMenu()
        }
    }
    private var prefsManager: PrefsManager? = null

    override fun onDestroy() {
        super.onDestroy()
        val prefs = PreferenceManager.getDefaultSharedPreferences(
                activity)
        prefs.unregisterOnSharedPreferenceChangeListener(this)
        // Cancelling the latest job ends the sync chain, so no further refresh touches the adapter
        // after destroy.
        job?.cancel()
    }

    override fun getServiceObserver(): IHumlaObserver {
        return mServiceObserver
    }

    /**
     * The first bind creates the adapter and starts the sync chain; later binds only hand the new
     * service to the existing adapter. mService is set after this, so setupUserList uses the base
     * class's service.
     */
    override fun onServiceBound(service: IHumlaService) {
        try {
            if (mUserListAdapter == null) {
                setupUserList()
            } else {
                mUserListAdapter?.setService(service)
            }
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
        mService = service
    }

    private val mServiceObserver: IHumlaObserver = object : HumlaObserver() {
        override fun onConnected() {
            super.onConnected()
            // Reattaches the adapter on reconnect; onDisconnected detaches it, which blanks the
            // list.
            mUserListAdapter?.let {
                binding.channelUsers.adapter = it
            }
        }
        override fun onDisconnected(e: HumlaException?) {
            binding.channelUsers.adapter = null
        }

        override fun onUserJoinedChannel(user: IUser, newChannel: IChannel, oldChannel: IChannel) {
            // Each structural event rebuilds the adapter's channel data and then redraws the whole
            // list.
            mUserListAdapter ?.updateChannels()
            mUserListAdapter ?.notifyDataSetChanged()
            // Only the local user's own moves scroll the list: with our sessionId 12 and
            // user.session 12, the list jumps to newChannel.
            if (service.isConnected && service.HumlaSession().sessionId == user.session) {
                scrollToChannel(newChannel.id)
            }
        }



        override fun onChannelAdded(channel: IChannel) {
            mUserListAdapter ?.updateChannels()
            mUserListAdapter ?.notifyDataSetChanged()
        }

        override fun onChannelRemoved(channel: IChannel) {
            mUserListAdapter ?.updateChannels()
            mUserListAdapter ?.notifyDataSetChanged()
        }

        override fun onChannelStateUpdated(channel: IChannel) {
            mUserListAdapter ?.updateChannels()
            mUserListAdapter ?.notifyDataSetChanged()
        }

        override fun onUserConnected(user: IUser) {
            mUserListAdapter ?.updateChannels()
            mUserListAdapter ?.notifyDataSetChanged()
        }

        override fun onUserRemoved(user: IUser, reason: String, finalChannel: Channel) {
            // Removal events arriving while disconnected are ignored.
            if (!service.isConnected) return
            mUserListAdapter ?.updateChannels()
            mUserListAdapter ?.notifyDataSetChanged()

            val session = user.session
            // If the removed user is the one being called, the ring stops and the call state
            // clears; the toast appears only if the dialog was still showing.
            currentClickUserSession ?. let {
                if (session == it) {
                    currentClickUserSession = null
                    LauUtil.stopLoopRing(context, R.raw.call)
                    callDialog?.let {
                        if (it.isShowing) {
                            it.dismiss()
                            toast(getString(R.string.one2one_offline_now,context.realName(user.name)))
                        }
                    }
                }
            }



        }

        //用户属性更新（包括状态：静音、收听等，频道切换）
        override fun onUserStateUpdated(user: IUser?) {
            // Updates only that user's row with an animation instead of refreshing the whole list,
            // then rebuilds the options menu.
            mUserListAdapter ?.animateUserStateUpdate(user, binding.channelUsers)
            activity?.supportInvalidateOptionsMenu()
        }

        override fun onUserTalkStateUpdated(user: IUser?) {
            mUserListAdapter?.animateUserStateUpdate(user, binding.channelUsers)
        }

        override fun onMessageLogged(msg: IMessage?) {
            super.onMessageLogged(msg)

            msg?.let { message ->
                var name = activity.realName(message.actorName)
                // The peer answers a call by sending one of these fixed strings as message text;
                // any other text falls through unhandled.
                when (message.message) {
                    "EGO_APP_ONE_2_ONE_RESOLVE" -> {
                        // Acceptance does not check the actor against currentClickUserSession. It
                        // stops the ring, closes the dialog and joins the first subchannel named
                        // "tmp-<own session>-to-<sender session>"; for own session 5 and actor 9
                        // that is "tmp-5-to-9".
                        LauUtil.stopLoopRing(context, R.raw.call)
                        callDialog?.dismiss()
                        mService ?.HumlaSession() ?. let {
                            for (one2one_channel in it.rootChannel.subchannels) {
                                if (one2one_channel.name == ("tmp-" + it.sessionId + "-to-" + message.actor)) {
                                    it.joinChannel(one2one_channel.id)
                                    break
                                }
                            }
                        }
                        // The context is cast to IFragment, so the host must implement it for the
                        // chat to open.
                        context?.let {
                            (it as IFragment).startOne2OneChatting(
                                    currentClickUserName ?: "",
                                    message.actor);
                        }
                    }
                    "EGO_APP_ONE_2_ONE_BUSY" -> if (message.actor == currentClickUserSession) {
                        // Busy, reject and end act only when sent by the session currently being
                        // called; the same text from any other session is dropped.
                        LauUtil.stopLoopRing(context, R.raw.call)
                        callDialog?.dismiss()
                        currentClickUserSession = null
                        toast(getString(R.string.one2one_wait, name))
                    }
                    "EGO_APP_ONE_2_ONE_REJECT" -> if (message.actor == currentClickUserSession) {
                        LauUtil.stopLoopRing(context, R.raw.call)
                        callDialog?.dismiss()
                        currentClickUserSession = null
                        toast(getString(R.string.one2one_reject_you, name))
                    }
                    "EGO_APP_ONE_2_ONE_END" -> if (message.actor == currentClickUserSession) {
                        LauUtil.stopLoopRing(context, R.raw.call)
                        // End stops the ring and clears the call state without closing the dialog
                        // or showing a toast.
                        currentClickUserSession = null
                    }
                }
            }
        }
    }

    /**
     * onServiceBound catches the RemoteException declared here.
     */
    @Throws(RemoteException::class)
    private fun setupUserList() {
        // The !! dereferences require onAttach to have run; the user-count flag is read once here
        // and later changed through onSharedPreferenceChanged.
        mUserListAdapter = UserListAdapter(
                activity,
                service,
                mDatabaseProvider!!.database,
                childFragmentManager,
                isShowingPinnedChannels,
                mSettings!!.shouldShowUserCount(),
                null
        ).apply {
            setOnUserClickListener(this@UserListFragment)
        }
        binding. channelUsers.adapter = mUserListAdapter
        mUserListAdapter?.notifyDataSetChanged()
        // The chain starts with the server fetch, so an empty list is filled at once.
        syncChannelList(true)
    }

    companion object {
        const val CHANNEL_ID_MASK = 4294967296L // 2^32
        const val USER_ID_MASK = CHANNEL_ID_MASK * 2L // 2^33
    }

    /**
     * 首次请求同步频道列表，之后每分钟刷新一次
     */
    private fun syncChannelList(isFirst:Boolean = false) {
        // Each link launches in a fresh CoroutineScope on the main dispatcher, not one tied to the
        // fragment's lifecycle, so only job.cancel stops the chain.
        job = CoroutineScope(Dispatchers.Main).launch {
            if (isFirst) {
                // On the first run, a successful response is saved as JSON through PrefsManager
                // before the adapter refreshes; a failure only prints the error, and the chain
                // goes on either way.
                Repository.getUserChannels().let {
                    if (it.isOK()) {
                        // If the fragment has no context at that moment, the fetched data is
                        // neither saved nor shown.
                        context?.let { context ->
                            PrefsManager(context).setAccessChannels(Gson().toJson(it.data()))
                            mUserListAdapter?.updateChannels()
                            mUserListAdapter?.notifyDataSetChanged()
                        }
                    } else {
                        it.errorPrint()
                    }
                }
            } else {
                // 1000 * 60 = 60000 ms, so one minute passes between refreshes.
                delay(1000 * 60)
                mUserListAdapter?.updateChannels()
                mUserListAdapter?.notifyDataSetChanged()
            }

            // Calls itself with isFirst false, so every later link waits a minute. Each call
            // launches a new coroutine instead of nesting deeper in the same one.
            syncChannelList()
        }
    }

    fun scrollToChannel(channelId: Int) {
        // Requires the adapter to exist; the row comes from the adapter's mapping of channel id to
        // position.
        binding.channelUsers.scrollToPosition(mUserListAdapter!!.getChannelPosition(channelId))
        Log.e(TAG, "scrollToChannel: ${channelId}")
    }

    fun scrollToUser(userId: Int) {
        // Same as scrollToChannel but uses the adapter's user-to-position mapping.
        binding.channelUsers.scrollToPosition(mUserListAdapter!!.getUserPosition(userId))
    }

    override fun onUserClick(userData: UserData, user: IUser?) {
        // While an action mode is open, tapping the same user closes it and tapping any other user
        // does nothing.
        if (mActionMode != null) {
            currentClickUser?.let {
                if (userData.user_id == it)
                    mActionMode!!.finish()
            }
        } else {
            currentClickUser = userData.user_id
            currentClickUserName = userData.display_name
            val callback: ActionMode.Callback = object : UserActionModeCallback(userData.display_name) {
                override fun onDestroyActionMode(actionMode: ActionMode?) {
                    super.onDestroyActionMode(actionMode)
                    // Clearing mActionMode lets the next tap start a new action mode.
                    mActionMode = null
                }

                override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
                    when (item?.itemId) {
                        R.id.menu_call -> {
                            // The action mode closes before the callee is checked, whatever the
                            // outcome.
                            mActionMode?.finish()
                            // A null user gets the offline message; a user already in a temporary
                            // channel gets the wait message, and neither case sends a request.
                            if (user == null) {
                                toast(getString(R.string.one2one_offline, userData.display_name))
                            } else if (user.channel.isTemporary) {
                                toast(getString(R.string.one2one_wait, userData.display_name))
                            } else {
                                context?.let {
                                    // Recorded before the request goes out so that replies and
                                    // removals can be matched to this call.
                                    currentClickUserSession = user.session
                                    callDialog = CallDialog.Builder(it)
                                            .setTitle(getString(R.string.one2one_calling))
                                            .setMessage(getString(R.string.one2one_to,userData.display_name))
                                            .showCallStop {
                                                // A local cancel dismisses the dialog, stops the
                                                // ring, clears the call state and sends
                                                // EGO_APP_ONE_2_ONE_CANCEL to the callee.
                                                it.dismiss();
                                                LauUtil.stopLoopRing(context, R.raw.call)
                                                toast(getString(R.string.one2one_you_cancel))
                                                currentClickUserSession = null
                                                mService ?.HumlaSession() ?. let {//发送取消通知
                                                    it.sendUserTextMessage(user.session, "EGO_APP_ONE_2_ONE_CANCEL")
                                                }

                                            }.create()
                                    callDialog?.show()
                                    // Ringing continues until a reply, a local cancel or the
                                    // callee's removal calls stopLoopRing.
                                    LauUtil.playLoopRing(context, R.raw.call)
                                    mService ?.HumlaSession() ?. let {//发送申请通知
                                        it.sendUserTextMessage(user.session, "EGO_APP_ONE_2_ONE")
                                    }
                                }

                            }
                        }
                        else -> {
                        }
                    }
                    // Returns true for every item, including ones not handled above.
                    return true
                }
            }
            // The cast requires a MumlaActivity host; if activity is null, mActionMode stays null.
            mActionMode = (activity as MumlaActivity?)?.startSupportActionMode(callback)

        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // Only show_user_count is handled, and the new value is read through Settings rather than
        // from the sharedPreferences argument.
        when(key){
            "show_user_count" ->{
                if (mUserListAdapter != null) {
                    mUserListAdapter?.apply {
                        setShowChannelUserCount(mSettings!!.shouldShowUserCount())
                    }
                }
            }
        }
    }


}
