/*
 * Runs the push-to-talk voice client as a foreground Android service built on HumlaService:
 * onStartCommand calls init to load settings, register the observer and post the notification,
 * then connects when it gets a CONNECT intent that names a server. Server events arrive through
 * the HumlaObserver field, which updates the connection notification, the PTT button state and the
 * stored channel, and treats certain text messages as control codes for SOS alarms, expiry logout,
 * and settings or channel resync. Preference changes are pushed to the backend through Repository
 * coroutines and gathered into a Bundle for configureExtras. Coroutine jobs for location upload,
 * SOS polling, the online check and channel sync are kept in fields, so a restart cancels the
 * earlier run and onDestroy cancels them all.
 */
package com.synolor.arke.service

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.AudioManager
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.speech.tts.TextToSpeech
import android.util.Log
import android.widget.Toast

import androidx.preference.PreferenceManager

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.synolor.arke.R
import com.synolor.arke.Settings
import com.synolor.arke.app.bean.AccessChannel
import com.synolor.arke.app.bean.UpdateOnline
import com.synolor.arke.app.network.Repository
import com.synolor.arke.app.network.data
import com.synolor.arke.app.network.errorPrint
import com.synolor.arke.app.network.isOK
import com.synolor.arke.app.ui.activity.LoginActivity
import com.synolor.arke.app.utils.LauUtil
import com.synolor.arke.app.utils.PrefsManager
import com.synolor.arke.app.utils.isInForeground
import com.synolor.arke.app.utils.realName
import com.synolor.arke.app.utils.toast
import com.synolor.arke.app.utils.userConfig
import com.synolor.arke.app.utils.userListConfig
import com.synolor.arke.receiver.KeyReceiver
import com.synolor.arke.service.ipc.TalkBroadcastReceiver

import java.util.Collections

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import se.lublin.humla.HumlaService
import se.lublin.humla.IHumlaSession
import se.lublin.humla.exception.AudioException
import se.lublin.humla.model.Channel
import se.lublin.humla.model.IChannel
import se.lublin.humla.model.IMessage
import se.lublin.humla.model.IUser
import se.lublin.humla.model.TalkState
import se.lublin.humla.util.HumlaException
import se.lublin.humla.util.HumlaObserver

/**
 * The service fills several roles itself: it is the preference listener, both notification action
 * listeners, the IMumlaService handed to bound clients through MumlaBinder, and the
 * LocationListener for GPS and network fixes.
 */
class MumlaService :
    HumlaService(), SharedPreferences.OnSharedPreferenceChangeListener, MumlaConnectionNotification.OnActionListener,
    MumlaReconnectNotification.OnActionListener, IMumlaService, LocationListener {
    // for location
    private var locationJob: Job? = null
    /**
     * Set by backgroundLocation and used in onDestroy to remove this listener's updates; it stays
     * null until location updates are started.
     */
    var manager: LocationManager? = null

    /**
     * Built from the runtime class name, so a subclass logs under its own name.
     */
    private val TAG = this::class.java.name
    /**
     * Set when the reconnect notification is dismissed or markErrorShown is called, cleared on
     * each onConnecting, and read through isErrorShown.
     */
    private var mErrorShown = false
    /**
     * When true, onDisconnected skips the reconnect notification and onPermissionDenied leaves the
     * connection notification alone.
     */
    private var mSuppressNotifications = false
    /**
     * Replaced by foregroundNotification in init and again in onConnecting, and hidden and set to
     * null by onLogout and onDestroy, so every use checks for null first.
     */
    private var mNotification: MumlaConnectionNotification? = null
    private var mReconnectNotification: MumlaReconnectNotification? = null

    /**
     * Loaded in init; the many settings!! accesses assume that init has already run through
     * onStartCommand.
     */
    var settings: Settings? = null
        private set
    /**
     * In-memory chat and info log. It becomes null in onDestroy, so the observer callbacks append
     * only while it exists.
     */
    private var mMessageLog: MutableList<IChatMessage>? = null
    private var mChannelOverlay: MumlaOverlay? = null
    private var mHotCorner: MumlaHotCorner? = null
    private var mTTS: TextToSpeech? = null
    /**
     * Cached copy of the PTT sound setting, refreshed when the "ptt_sound" preference changes.
     */
    private var mPTTSoundEnabled = false
    private var mTalkReceiver: BroadcastReceiver? = null
    private var mShortTtsMessagesEnabled = false

    //api
    private var checkOnlineJob: Job? = null
    /**
     * Set by findChannelByName only when a name matches and never cleared, so a failed search
     * leaves the previously found channel to be joined.
     */
    private var currentChannel: IChannel? = null

    //定時更新sos
    private var backgroundSosListJob: Job? = null

    /**
     * Set when a second CONNECT intent arrives while connected or reconnecting; the next
     * onTalkKeyUpInternal clears it and skips its release sound that one time.
     */
    var isIgnoreReopenSounds = false

    /**
     * True while another user holds the floor in push-to-talk mode. It is written by observer
     * callbacks and read through isSomebodyTalking, hence volatile.
     */
    @Volatile
    var isListening = false

    /**
     * Stops repeated CONNECT intents in onStartCommand from calling connect twice; cleared on
     * every connected or disconnected event, so a later intent can connect again.
     */
    @Volatile
    var isReceived = false

    /**
     * Only an ERROR status is acted on, and it is written to the message log as a warning.
     */
    private val mTTSInitListener = TextToSpeech.OnInitListener { status ->
        if (status == TextToSpeech.ERROR) {
            logWarning(getString(R.string.tts_failed))
        }
    }
    /**
     * Pressing and releasing the hot corner goes through the same paths as the hardware talk key.
     */
    private val mHotCornerListener: MumlaHotCorner.MumlaHotCornerListener = object : MumlaHotCorner.MumlaHotCornerListener {
        override fun onHotCornerDown() {
            onTalkKeyDown()
        }

        override fun onHotCornerUp() {
            onTalkKeyUp()
        }
    }
    private var mKeysReceiver: BroadcastReceiver? = null

    /**
     * Session of the user currently talking in push-to-talk mode, -1 when nobody is.
     * getCurrentSpeakerName treats only values above zero as a real session.
     */
    private var mCurrentSpeakerSession = -1
    /**
     * Display name of the remote talker, set from realName while they talk and reset to empty when
     * they go passive.
     */
    var currentSpeakName: String = ""

    /* Proximity wake lock */
    private var mProximityLock: PowerManager.WakeLock? = null

    /* Service event observer */
    private val mObserver: HumlaObserver = object : HumlaObserver() {
        // Drops any pending reconnect notification and replaces the connection notification with a
        // "connecting" one; when Tor is enabled, " (Tor)" is appended to both texts.
        override fun onConnecting() {
            if (mReconnectNotification != null) {
                mReconnectNotification!!.hide()
                mReconnectNotification = null
            }
            var tor = ""
            if (settings!!.isTorEnabled) {
                tor = " (Tor)"
            }
            mNotification = MumlaConnectionNotification.create(
                this@MumlaService,
                getString(R.string.mumlaConnecting) + tor,
                getString(R.string.connecting) + tor,
                this@MumlaService
            )
            mNotification!!.show()

            // Cleared so that a failure during this new attempt can show its error again.
            mErrorShown = false
        }

        override fun onConnected() {
            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            isReceived = false
            if (bluetoothAdapter != null) {
                // SCO audio routing follows whether a headset profile is connected at the moment
                // of connecting; on a device with no Bluetooth adapter the routing is left as it
                // is.
                if (bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED) {
                    enableBluetoothSco()
                } else {
                    disableBluetoothSco()
                }
            }
            run {
                val pm = PrefsManager(this@MumlaService)
                // The connected flag is stored before joining, and joinCurrentChannel needs the
                // server's channel tree, which is only present once connected.
                pm.setConnected(true)
                joinCurrentChannel()
            }

            LauUtil.playRing(this@MumlaService, R.raw.ptt_granted)
            if (mNotification != null) {
                var tor = ""
                if (settings!!.isTorEnabled) {
                    tor = " (Tor)"
                }
                // The existing notification is reused and switched to the connected texts, with
                // its actions shown.
                mNotification!!.setCustomTicker(getString(R.string.mumlaConnected) + tor)
                mNotification!!.setCustomContentText(getString(R.string.connected) + tor)
                mNotification!!.setActionsShown(true)
                mNotification!!.show()
            }
        }

        override fun onDisconnected(e: HumlaException?) {
            isReceived = false

            var tor = ""
            if (mNotification != null) {
                if (settings!!.isTorEnabled) {
                    tor = " (Tor)"
                }
                mNotification!!.setCustomTicker(getString(R.string.mumlaDisconnected) + tor)
                mNotification!!.setCustomContentText(getString(R.string.mumlaDisconnected) + tor)
                mNotification!!.setActionsShown(true)
                mNotification!!.show()
            }
            val pm = PrefsManager(this@MumlaService)
            // Only a disconnect that carries an exception shows the reconnect notification, built
            // from the exception message and the current isReconnecting value.
            if (e != null && !mSuppressNotifications) {
                var tor = ""
                if (settings!!.isTorEnabled) {
                    tor = " (Tor)"
                }
                mReconnectNotification =
                    MumlaReconnectNotification.show(this@MumlaService, e.message + tor, isReconnecting, this@MumlaService)
            }

            pm.setConnected(false)

            // Reconnects at once only when the app is in the background and the user is logged in;
            // isLogin is compared with true, so a null value counts as logged out.
            if (!isInForeground(this@MumlaService) && pm.isLogin == true) {
                reconnect()
            }
        }

        override fun onUserConnected(user: IUser?) {
            if (user != null) {
                // An avatar is requested only when the server has announced a texture hash but no
                // texture has been loaded yet.
                if (user.textureHash != null && user.texture == null) {
                    requestAvatar(user.session)
                }
            }
        }

        override fun onUserStateUpdated(user: IUser?) {
            if (user != null) {
                // The user's own mute and deafen flags are saved to settings so
                // onConnectionSynchronized can restore them. The notification shows
                // muted-and-deafened when both are set and muted when only mute is set; deafened
                // without muted keeps the plain connected text.
                if (user.session == sessionId) {
                    settings!!.setMutedAndDeafened(user.isSelfMuted, user.isSelfDeafened)
                    if (mNotification != null) {
                        var status = getString(R.string.connected)
                        if (user.isSelfDeafened && user.isSelfMuted) {
                            status = getString(R.string.status_notify_muted_and_deafened)
                        } else if (user.isSelfMuted) {
                            status = getString(R.string.status_notify_muted)
                        }
                        mNotification!!.setCustomContentText(status)
                        mNotification!!.show()
                    }
                }
                if (user.textureHash != null && user.texture == null) {
                    requestAvatar(user.session)
                }
            }
        }

        override fun onMessageLogged(message: IMessage?) {
            if (message != null) {
                // Message bodies double as control codes. The whole text is matched exactly
                // against fixed strings, and only while chat notifications are enabled; every
                // message, control code or not, is then appended to the log.
                if (settings != null && settings!!.isChatNotifyEnabled) {
                    val tor = message.getMessage()
                    tor?.let {
                        when (it) {
                            "EGO_APP_SERVER_VERIFY_EXPIRED" -> {
                                // An expired server verification posts a notification and then
                                // calls onLogout, which disconnects and leaves foreground.
                                LauUtil.sendNotification(
                                    this@MumlaService,
                                    getString(R.string.server_verify_expired_notify),
                                    getString(R.string.server_verify_expired_msg),
                                    997
                                )
                                this@MumlaService.onLogout()
                            }
                            "EGO_APP_PRODUCTION_EXPIRED" -> {
                                // An expired production licence takes the same path as an expired
                                // verification, with its own message text.
                                LauUtil.sendNotification(
                                    this@MumlaService,
                                    getString(R.string.server_verify_expired_notify),
                                    getString(R.string.production_expired_msg),
                                    997
                                )
                                this@MumlaService.onLogout()
                            }
                            "EGO_APP_SERVER_VERIFY_EXPIRED_LAST_DAY" -> {
                                // The last-day warning only posts a notification; the session
                                // stays up.
                                LauUtil.sendNotification(
                                    this@MumlaService,
                                    getString(R.string.server_verify_expired_notify),
                                    getString(R.string.server_verify_expired_soon_msg),
                                    997
                                )
                            }
                            "EGO_APP_SOS_KEY_START" -> {
                                // Start and stop codes both go to handleSosReceived, which checks
                                // the text again to tell them apart.
                                handleSosReceived(message)
                            }
                            "EGO_APP_SOS_KEY_STOP" -> {
                                handleSosReceived(message)
                            }
                            "EGO_APP_PTT_TALK_STOP" -> {
                                // A remote stop-talk request is handled like releasing the PTT
                                // key, including its toggle logic.
                                onTalkKeyUp()
                            }
                            "EGO_APP_SOS_SOUND_OTHER_ENABLE" -> {
                                // Sound toggles are stored in settings; the looping alarm is
                                // started or stopped at once only when the matching alarm (another
                                // user's or this device's own) is already running.
                                settings!!.setOtherSosSoundEnabled(true)
                                if (isSosReceivedStart)
                                    LauUtil.playLoopRing(this@MumlaService, R.raw.sos)
                            }
                            "EGO_APP_SOS_SOUND_OTHER_DISABLED" -> {
                                settings!!.setOtherSosSoundEnabled(false)
                                if (isSosReceivedStart)
                                    LauUtil.stopLoopRing(this@MumlaService, R.raw.sos)
                            }
                            "EGO_APP_SOS_SOUND_SELF_ENABLE" -> {
                                settings!!.setSelfSosSoundEnabled(true)
                                if (isSelfSosStart)
                                    LauUtil.playLoopRing(this@MumlaService, R.raw.sos)
                            }
                            "EGO_APP_SOS_SOUND_SELF_DISABLED" -> {
                                settings!!.setSelfSosSoundEnabled(false)
                                if (isSelfSosStart)
                                    LauUtil.stopLoopRing(this@MumlaService, R.raw.sos)
                            }
                            "EGO_APP_USER_CONF_UPDATE" -> {
                                // Resyncs user configuration from the server in the background.
                                backgroundUpdateUserConf()
                            }
                            "EGO_APP_ACCESS_CHANNEL_UPDATE" -> {
                                // Resyncs the user's accessible channel list in the background.
                                backgroundAccessChannel()
                            }
                        }
                    }
                }
                if (mMessageLog != null) {
                    // Appended after the control-code handling, so control messages also appear in
                    // the chat log.
                    mMessageLog!!.add(IChatMessage.TextMessage(message))
                }
            }
        }

        override fun onLogInfo(message: String) {
            if (mMessageLog != null) {
                // Info, warning and error lines go into the same log as chat, each tagged with its
                // type.
                mMessageLog!!.add(
                    IChatMessage.InfoMessage(
                        IChatMessage.InfoMessage.Type.INFO,
                        message
                    )
                )
            }
        }

        override fun onLogWarning(message: String) {
            if (mMessageLog != null) {
                mMessageLog!!.add(
                    IChatMessage.InfoMessage(
                        IChatMessage.InfoMessage.Type.WARNING,
                        message
                    )
                )
            }
        }

        override fun onLogError(message: String) {
            if (mMessageLog != null) {
                mMessageLog!!.add(
                    IChatMessage.InfoMessage(
                        IChatMessage.InfoMessage.Type.ERROR,
                        message
                    )
                )
            }
        }

        override fun onPermissionDenied(reason: String) {
            // The denial reason becomes the ticker of the connection notification unless
            // notifications are suppressed or no notification exists.
            val notification = if (mSuppressNotifications) null else mNotification
            notification?.apply {
                setCustomTicker(reason)
                show()
            }
        }

        override fun onUserTalkStateUpdated(user: IUser?) {
            user?.let {
                // Only other users' talk states are handled, and only once the connection is
                // established.
                if (isConnectionEstablished && sessionId != it.session) {
                    it.talkState?.let { talkState ->
                        currentSpeakName = when (talkState) {
                            TalkState.TALKING,
                            TalkState.SHOUTING,
                            TalkState.WHISPERING -> realName(this@MumlaService, it.name)
                            TalkState.PASSIVE -> ""
                        }
                    }
                    // 1: push-to-talk
                    if (transmitMode == 1) {
                        // Every update from another user in PTT mode records their session before
                        // the branches below compare against it.
                        mCurrentSpeakerSession = it.session
                        // Another user starts talking while this device is transmitting in a
                        // non-temporary channel. If KeyReceiver.canTalk allows it, the button
                        // stays pressed. Otherwise the button shows busy and local transmission is
                        // released through onTalkKeyUp.
                        if (it.talkState === TalkState.TALKING) {
                            if (isTalking() && !it.channel.isTemporary) {
                                if (KeyReceiver.canTalk(this@MumlaService)) {
                                    isListening = false
                                    setPttButtonStatus(STATUS_PTT_PRESS)
                                } else {
                                    isListening = true
                                    setPttButtonStatus(STATUS_PTT_BUSY)
                                    onTalkKeyUp()
                                }
                            } else {
                                // This device is not transmitting, or the channel is temporary, so
                                // the button shows listening.
                                isListening = true
                                setPttButtonStatus(STATUS_PTT_LISTEN)
                            }
                        } else if (it.talkState === TalkState.PASSIVE && mCurrentSpeakerSession == it.session) {
                            // The speaker went passive, so no one is recorded as speaking any
                            // more.
                            mCurrentSpeakerSession = -1
                            // 防止busy變成normal
                            if (isTalking()) {
                                // Local transmission is still active, so the button goes back to
                                // pressed rather than normal.
                                setPttButtonStatus(STATUS_PTT_PRESS)
                            } else if (currentPttButtonStatus != STATUS_PTT_BUSY) {
                                setPttButtonStatus(STATUS_PTT_NORMAL)
                            }
                            // Cleared after the button update, so isSomebodyTalking reports false
                            // from here on.
                            isListening = false
                        }
                    }
                }
            }
        }

        override fun onUserRemoved(user: IUser?, reason: String?, finalChannel: Channel?) {
            user?.let {
                finalChannel?.apply {
                    // A removed user whose last channel was the temporary channel this session is
                    // in ends the call, so the hang-up sequence runs.
                    if (isTemporary && id == HumlaSession().sessionChannel.id) {
                        // after hang up
                        doAfterHangUp()
                    }
                }
            }
        }

        override fun onUserJoinedChannel(user: IUser?, newChannel: IChannel?, oldChannel: IChannel?) {
            user?.let {
                // The user's own moves into a permanent channel, or to no channel, are saved as
                // the current channel name plus its alias. Moves into a temporary channel are not
                // saved, so the stored channel stays the one to rejoin after a hang-up.
                if (it.session == sessionId && (newChannel === null || !newChannel.isTemporary)) {
                    val pm = PrefsManager(this@MumlaService)
                    pm.setCurrentChannel(newChannel?.name)
                    try {
                        // pm.accessChannels holds the JSON written by backgroundAccessChannel. The
                        // alias is the first entry whose name equals the stored channel, or empty
                        // if none matches; malformed JSON is only printed, and the alias keeps its
                        // old value.
                        val accessChannels = Gson().fromJson(pm.accessChannels, AccessChannel::class.java)
                        pm.setCurrentChannelAlias(
                            accessChannels?.data?.firstOrNull {
                                it.channelName == pm.currentChannel
                            }?.channelAlias ?: ""
                        )
                    } catch (e: JsonSyntaxException) {
                        e.printStackTrace()
                    }
                } else if (oldChannel != null && oldChannel.isTemporary && oldChannel.id == HumlaSession().sessionChannel.id) {

                    // after hang up
                    doAfterHangUp()
                }
            }
        }
    }

    val isPttSoundEnabled: Boolean
        get() = mPTTSoundEnabled

    fun getCurrentSpeaker(): Int {
        return mCurrentSpeakerSession
    }

    /**
     * Looks the name up in the live session only while a speaker session is recorded; -1 gives an
     * empty string.
     */
    fun getCurrentSpeakerName(): String {
        var currentSpeakerName = ""
        if (getCurrentSpeaker() > 0) {
            currentSpeakerName = HumlaSession().getUser(getCurrentSpeaker()).name
        }
        return currentSpeakerName
    }

    /**
     * Releases the talk key without the release sound, plays the hang-up ring, then after 2 s on
     * the main thread joins the stored channel again.
     */
    private fun doAfterHangUp() {
        onTalkKeyUpInternal(true)

        LauUtil.playRing(this@MumlaService, R.raw.hang_up)
        CoroutineScope(Dispatchers.Main).launch {
            delay(2000L)
            joinCurrentChannel()
        }
    }

    /**
     * 任一方收到Sos key救援，存在receivedUsers，需要開啟排程確認狀態
     */
    private fun handleSosReceived(message: IMessage) {
        // The channel is the first target tree of the message; a message with no target tree is
        // dropped before any SOS state changes.
        var channel: Channel? = null
        if (message.getTargetTrees().size > 0) {
            channel = message.getTargetTrees().get(0) as Channel?
        }
        if (channel == null) return

        // The sender name is passed through realName and used as the key in the received-SOS user
        // list.
        val name = realName(this@MumlaService, message.getActorName())

        // With SOS disabled, an incoming start or stop only clears an active received alarm;
        // sounds and the user list are left alone.
        if (settings!!.isSosEnabled) {
            // On start: loop the alarm if other-user SOS sound is on, add the sender to the
            // received list, mark the alarm as running, bring LoginActivity forward when the app
            // is in the background, and schedule a status check in 120 s.
            if (message.getMessage() == "EGO_APP_SOS_KEY_START") {
                if (settings!!.isOtherSosSoundEnabled) {
                    LauUtil.playLoopRing(this@MumlaService, R.raw.sos)
                }

                PrefsManager(this@MumlaService).apply {
                    addSosReceivedUser(name)
                    setOtherSosSoundStart(true)
                }
                setSosReceived(name, channel, true)
                if (!isInForeground(this@MumlaService)) {
                    val intent = Intent(
                        this@MumlaService, LoginActivity::class.java
                    )
                    // A service has no task of its own, so starting an activity from it needs
                    // FLAG_ACTIVITY_NEW_TASK.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    this@MumlaService.startActivity(intent)
                }

                backgroundSosStatusList()
            } else if (message.getMessage() == "EGO_APP_SOS_KEY_STOP") {
                PrefsManager(this@MumlaService).apply {
                    removeSosReceivedUser(name)
                    if (sosReceivedUsersStrWithoutSuffix.isEmpty()) {
                        setOtherSosSoundStart(false)
                        LauUtil.stopLoopRing(this@MumlaService, R.raw.sos)
                        backgroundSosListJob?.cancel()
                    }
                }

                // Runs on every stop, even while other senders remain in the list.
                setSosReceived(name, channel, false)
            }
        } else {
            if (isSosReceivedStart)
                setSosReceived(name, channel, false)
        }
    }

    /**
     * 使用者設定不同步，需要開立非同步更新設定
     */
    private fun backgroundUpdateUserConf() {
        // Fetches the online record for the stored uuid and applies whichever of conf, display
        // name and conf list are present. A failed result is dropped without printing, unlike
        // updateUserConnectionASync.
        CoroutineScope(Dispatchers.Main).launch {
            val pm = PrefsManager(this@MumlaService)
            val uuid = pm.uuid

            var ret = Repository.updateUserConnection(uuid)
            if (ret.isOK) {
                // The result payload is cast to UpdateOnline, so a payload of any other type
                // throws ClassCastException inside the coroutine.
                val updateOnlineData = ret.data() as UpdateOnline
                updateOnlineData.conf?.let {
                    userConfig(this@MumlaService, it)
                }
                updateOnlineData.u_data?.let {
                    pm.setDisplayName(it.display_name)
                }
                updateOnlineData.conf_list?.let {
                    userListConfig(this@MumlaService, it, pm)
                }
            }
        }
    }

    override fun joinCurrentChannel() {
        // The stored channel name is searched for under root channel 0, and currentChannel is
        // joined if it has been set. An IllegalStateException from the lookup is only logged, and
        // a channel found on an earlier call is still joined.
        val channelName = PrefsManager(this).currentChannel
        val session: IHumlaSession = HumlaSession()
        try {
            val root = session.getChannel(0)
            if (root != null) {
                findChannelByName(channelName, root, 0)
            }
        } catch (e: IllegalStateException) {
            Log.e(TAG, "ChannelListAdapter, exception in updateChannels: $e")
        }
        this.currentChannel?.let {
            HumlaSession().joinChannel(it.id)
        }
    }

    override fun getCurrentSpeakerDisplayName(): String {
        return currentSpeakName
    }

    private fun findChannelByName(name: String?, channel: IChannel, depth: Int) {
        // Only the direct children of the root are compared: depth 0 is skipped and depth 1 does
        // not recurse. Example: root, then "Ops", then "Ops-A": "Ops" can match, "Ops-A" is never
        // reached. If several children share the name, the last one visited wins because the loop
        // keeps going after a match.
        if (depth != 0 && channel.name == name) {
            currentChannel = channel
            return
        }

        if (depth < 1) {
            for (c in channel.subchannels) {
                findChannelByName(name, c, depth + 1)
            }
        }
    }

    private fun foregroundNotification() {
        // Creates the persistent notification and promotes the service to foreground with id 1;
        // init calls it first, so every start command makes the service foreground again.
        mNotification = MumlaConnectionNotification.create(this, "正在運行", "正在運行", this)
        startForeground(1, mNotification!!.createNotification())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // init runs on every start command, not only the first, so each call re-registers the
        // observer and preference listener and replaces the notification, overlay, hot corner, TTS
        // and talk receiver.
        init()
        if (intent != null) {
            val extras = intent.extras
            if (extras != null) {
                try {
                    // An AudioException from the extras is only printed, and the connect logic
                    // below still runs.
                    configureExtras(extras)
                } catch (e: AudioException) {
                    e.printStackTrace()
                }
            }
            if ("se.lublin.humla.CONNECT" == intent.action) {
                if (extras == null || !extras.containsKey("server")) {
                    // A CONNECT intent without a "server" extra throws out of onStartCommand.
                    throw RuntimeException("se.lublin.humla.CONNECT requires a server provided in extras.")
                } else {
                    // When already connected or reconnecting, the intent is ignored and the next
                    // key-up skips its sound.
                    if (isConnected || isReconnecting) {
                        // 忽略第二次重复通知
                        isIgnoreReopenSounds = true
                        return START_STICKY
                    }
                    // isReceived stays true until a connected or disconnected event, which blocks
                    // a second connect started by a quick repeat intent.
                    if (!isReceived) {
                        isReceived = true
                        connect()
                    }
                }
            }
        }

        // START_STICKY asks the system to restart the service after it is killed, with a null
        // intent, in which case only init runs.
        return START_STICKY
    }

    override fun onCreate() {
        super.onCreate()

        // The key receiver is registered once per service instance, for all PTT, SOS and knob key
        // broadcasts plus Bluetooth headset vendor events and device discovery; building a set
        // merges any action listed twice.
        mKeysReceiver = KeyReceiver(this)
        val filter = IntentFilter()
        for (action in mutableSetOf<String>().apply {
            addAll(KeyReceiver.pttDowns)
            addAll(KeyReceiver.pttUps)
            addAll(KeyReceiver.sosDowns)
            addAll(KeyReceiver.sosUps)
            addAll(KeyReceiver.knobKeys)
            addAll(KeyReceiver.knobDowns)
            addAll(KeyReceiver.knobUps)
            add(KeyReceiver.BROADCAST_E550_SOS_KEY_LONG_PRESS)
        }) {
            filter.addAction(action)
        }
        filter.addAction("android.bluetooth.headset.action.VENDOR_SPECIFIC_HEADSET_EVENT")
        filter.addCategory("android.bluetooth.headset.intent.category.companyid.85")
        filter.addAction(BluetoothDevice.ACTION_FOUND)
        // From Android 13 the export flag is passed explicitly; EXPORTED lets key broadcasts sent
        // from outside the app reach this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mKeysReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            registerReceiver(mKeysReceiver, filter)
        }
    }

    private fun init() {
        foregroundNotification()

        // The observer must be registered before connect is called, so the connecting and
        // connected events reach mObserver.
        registerObserver(mObserver)

        // Settings are loaded here, before any observer callback dereferences them.
        settings = Settings.getInstance(this)
        mPTTSoundEnabled = settings!!.isPttSoundEnabled
        mShortTtsMessagesEnabled = settings!!.isShortTextToSpeechMessagesEnabled
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        prefs.registerOnSharedPreferenceChangeListener(this)

        setTheme(R.style.Theme_Mumla)

        mMessageLog = ArrayList()
        mChannelOverlay = MumlaOverlay(this)
        mHotCorner = MumlaHotCorner(this, settings!!.hotCornerGravity, mHotCornerListener)
        if (settings!!.isTextToSpeechEnabled) {
            // Any earlier engine is shut down before a new one is created, so repeated inits do
            // not leave a TTS engine running.
            mTTS?.shutdown()
            mTTS = TextToSpeech(this, mTTSInitListener)
        }

        // Created here but registered only in onConnectionSynchronized, and unregistered on
        // disconnect.
        mTalkReceiver = TalkBroadcastReceiver(this)
    }

    override fun onBind(intent: Intent): IBinder? {
        // Each bind gets a new MumlaBinder that exposes this service only as IMumlaService.
        return MumlaBinder(this)
    }

    override fun onUnbind(intent: Intent): Boolean {
        return super.onUnbind(intent)
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        // Clears the connected flag when the user swipes the app away, even though the service may
        // keep running.
        PrefsManager(this).setConnected(false)
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        // onLogout runs first and already unregisters the key receiver, so the later
        // unregisterReceiver throws IllegalArgumentException, which is caught.
        onLogout()
        cancelReconnect()
        setReconnecting(false)

        // Every background job is cancelled and location updates are removed, so no loop keeps
        // using the service after it is destroyed.
        backgroundSosListJob?.cancel()
        checkOnlineJob?.cancel()
        locationJob?.cancel()
        manager?.removeUpdates(this)
        syncAccessChannelJob?.cancel()

        if (mNotification != null) {
            mNotification!!.hide()
            mNotification = null
        }
        if (mReconnectNotification != null) {
            mReconnectNotification!!.hide()
            mReconnectNotification = null
        }
        unregisterObserver(mObserver)
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        prefs.unregisterOnSharedPreferenceChangeListener(this)
        try {
            unregisterReceiver(mKeysReceiver)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
        if (mTTS != null) {
            mTTS!!.shutdown()
            mTTS = null
        }
        // The log is dropped, so observer callbacks that arrive after this stop appending.
        mMessageLog = null
        PrefsManager(this).setConnected(false)
        super.onDestroy()
    }

    override fun onConnectionSynchronized() {
        try {
            // If base synchronisation throws, everything below is skipped: no audio record, no
            // mute restore, no talk receiver, hot corner or proximity lock.
            super.onConnectionSynchronized()
        } catch (e: RuntimeException) {
            Log.d("Humla", "HumlaService, exception in onConnectionSynchronized: $e")
            return
        }
        initAudioRecord()

        // Restore saved mute and deafen state
        if (settings!!.isMuted || settings!!.isDeafened) {
            // Restores the mute and deafen flags that onUserStateUpdated saved during an earlier
            // session.
            setSelfMuteDeafState(settings!!.isMuted, settings!!.isDeafened)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The three-argument registerReceiver exists from Android O; NOT_EXPORTED keeps the
            // TALK action limited to this app.
            registerReceiver(mTalkReceiver, IntentFilter("com.synolor.mumla.action.TALK"), Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(mTalkReceiver, IntentFilter("com.synolor.mumla.action.TALK"))
        }

        // Show hot corner
        if (settings!!.isHotCornerEnabled) {
            mHotCorner!!.setShown(true)
        }

        // Start listening for proximity changes
        if (settings!!.isHandsetMode) {
            // The proximity wake lock is held only while connected in handset mode.
            setProximitySensorOn(true)
        }
    }

    override fun onConnectionDisconnected(e: HumlaException?) {
        // Also called directly by onLogout with a null exception. It marks the service as
        // reconnecting only when the app is in the background.
        super.onConnectionDisconnected(e)

        if (!isInForeground(this)) {
            setReconnecting(true)
        }

        try {
            // Unregistering fails when synchronisation never completed; that exception is
            // swallowed.
            unregisterReceiver(mTalkReceiver)
        } catch (iae: IllegalArgumentException) { /* Ignore, receiver was not registered */
        }

        // Clear stuff
        mChannelOverlay!!.hide()
        mHotCorner!!.setShown(false)
        setProximitySensorOn(false)
        clearMessageLog()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        // Each key can refresh a cached flag, push the new value to the server in a main-thread
        // coroutine, and add an audio option to this bundle. A non-empty bundle then goes to
        // configureExtras, whose true result also asks for a reconnect, and the toast appears only
        // while connected.
        val reconfigureBundle = Bundle()

        // Inform that reconnect is required
        var informRestart = false

        when (key) {
            "sos_sound_self" -> {
                CoroutineScope(Dispatchers.Main).launch {
                    Repository.updateUserSosSoundConf(true, settings!!.isSelfSosSoundEnabled)
                }
            }
            "shortTtsMessages" -> {
                mShortTtsMessagesEnabled = settings!!.isShortTextToSpeechMessagesEnabled
            }
            "ptt_sound" -> {
                mPTTSoundEnabled = settings!!.isPttSoundEnabled
            }
            "auto_answer" -> {
                CoroutineScope(Dispatchers.Main).launch {
                    val autoAnswer = settings!!.isAutoAnswer
                    Repository.updateUserAutoAnswer(autoAnswer)
                }
            }
            "input_bitrate" -> {
                // The "input_bitrate" preference is applied as the "input_quality" extra, while
                // the "input_quality" preference below is applied as "input_frequency" with the
                // sample rate.
                reconfigureBundle.putInt("input_quality", settings!!.inputQuality)
                CoroutineScope(Dispatchers.Main).launch {
                    Repository.updateUserInputQuality(settings!!.inputQuality)
                }
            }
            "arke_server_host" -> {
                // A toast is shown only when the new host differs from the stored base URL; the
                // host is sent to the server in every case.
                if (PrefsManager(this).baseUrl != settings!!.arkeServerHost) {
                    toast(getString(R.string.change_domain_until_login))
                }
                CoroutineScope(Dispatchers.Main).launch {
                    Repository.updateUserServerHost(settings!!.arkeServerHost)
                }
            }
            "hotCorner" -> {
                mHotCorner!!.setGravity(settings!!.hotCornerGravity)
                // The hot corner is shown only while connected and enabled, so changing gravity
                // while disconnected keeps it hidden.
                mHotCorner!!.setShown(isConnectionEstablished && settings!!.isHotCornerEnabled)
            }
            "handset_mode" -> {
                // The proximity lock follows handset mode only while connected; the audio stream
                // switches between voice call and music either way.
                setProximitySensorOn(isConnectionEstablished && settings!!.isHandsetMode)
                reconfigureBundle.putInt("audio_stream", if (settings!!.isHandsetMode) AudioManager.STREAM_VOICE_CALL else AudioManager.STREAM_MUSIC)
            }
            "input_quality" -> {
                CoroutineScope(Dispatchers.Main).launch {
                    Repository.updateUserHz(settings!!.inputSampleRate.toString())
                }
                reconfigureBundle.putInt("input_frequency", settings!!.inputSampleRate)
            }
            "useTor", "certificateId", "forceTcp", "disableOpus" -> {
                // These keys cannot be applied live; they only trigger the reconnect toast.
                informRestart = true
            }
            "useTts" -> {
                // Creates or shuts down the TTS engine to match the setting, and does nothing if
                // it already matches.
                if (mTTS == null && settings!!.isTextToSpeechEnabled) {
                    mTTS = TextToSpeech(this, mTTSInitListener)
                } else if (mTTS != null && !settings!!.isTextToSpeechEnabled) {
                    mTTS!!.shutdown()
                    mTTS = null
                }
            }
            "sos_sound_other" -> {
                CoroutineScope(Dispatchers.Main).launch {
                    Repository.updateUserSosSoundConf(false, settings!!.isOtherSosSoundEnabled)
                }
            }
            "inputVolume" -> {
                reconfigureBundle.putFloat("amplitude_boost", settings!!.amplitudeBoostMultiplier)
            }
            "preprocessor_enabled" -> {
                CoroutineScope(Dispatchers.Main).launch {
                    Repository.updateUserPreprocessor(settings!!.isPreprocessorEnabled)
                }
                reconfigureBundle.putBoolean("enable_preprocessor", settings!!.isPreprocessorEnabled)
            }
            "audioInputMethod" -> {
                val inputMethod = settings!!.humlaInputMethod
                reconfigureBundle.putInt("transmit_mode", inputMethod)
                // 1: push-to-talk
                mChannelOverlay!!.setPushToTalkShown(inputMethod == 1)
            }
            "audio_per_packet" -> {
                CoroutineScope(Dispatchers.Main).launch {
                    // The server is sent frames per packet times ten while the local extra gets
                    // the raw count; for example, 4 frames sends 40.
                    Repository.updateUserAudioPerPackage(settings!!.framesPerPacket * 10)
                }
                reconfigureBundle.putInt("frames_per_packet", settings!!.framesPerPacket)
            }
            "half_duplex" -> {
                reconfigureBundle.putBoolean("half_duplex", settings!!.isHalfDuplex)
            }
            "vadThreshold" -> {
                reconfigureBundle.putFloat("detection_threshold", settings!!.detectionThreshold)
            }
        }

        // Configure audio?
        if (reconfigureBundle.size() > 0) {
            try {
                // Combined with "or" so that a restart already requested by a key such as "useTor"
                // is kept.
                informRestart = informRestart or configureExtras(reconfigureBundle)
            } catch (e: AudioException) {
                e.printStackTrace()
            }
        }
        if (informRestart && isConnectionEstablished) {
            Toast.makeText(this, R.string.change_requires_reconnect, Toast.LENGTH_LONG).show()
        }
    }

    private fun setProximitySensorOn(on: Boolean) {
        if (on) {
            // Turning on acquires a new proximity wake lock, with no timeout; turning off releases
            // it, if one is held, and forgets it.
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            @Suppress("DEPRECATION")
            mProximityLock = pm.newWakeLock(PROXIMITY_SCREEN_OFF_WAKE_LOCK, "Mumla:Proximity")
            mProximityLock!!.acquire()
        } else {
            if (mProximityLock != null) mProximityLock!!.release()
            mProximityLock = null
        }
    }

    override fun onMuteToggled() {
        val user = sessionUser
        // Unmuting also undeafens. Muted+deafened gives neither; muted only gives neither; neither
        // gives muted, not deafened. The deafened flag survives only when it was set and mute ends
        // up on.
        if (isConnectionEstablished && user != null) {
            var muted = !user.isSelfMuted
            val deafened = user.isSelfDeafened && muted
            muted = muted or deafened
            setSelfMuteDeafState(muted, deafened)
        }
    }

    override fun onDeafenToggled() {
        val user = sessionUser
        if (user != null && isConnectionEstablished) {
            // Deafen and mute move together, so deafening also mutes and undeafening also unmutes.
            val deafened = !user.isSelfDeafened
            setSelfMuteDeafState(deafened, deafened)
        }
    }

    override fun onOverlayToggled() {
        // System dialogs are closed before toggling. On Android M and later, without
        // draw-over-apps permission, the settings screen opens with a toast and the overlay stays
        // hidden.
        val closeDialogs = Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
        applicationContext.sendBroadcast(closeDialogs)
        if (mChannelOverlay == null) return

        if (!mChannelOverlay!!.isShown) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!android.provider.Settings.canDrawOverlays(applicationContext)) {
                    val overlayPermission = Intent(
                        android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + packageName)
                    )
                    overlayPermission.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(overlayPermission)
                    Toast.makeText(this, R.string.grant_perm_draw_over_apps, Toast.LENGTH_LONG)
                        .show()
                    return
                }
            }
            mChannelOverlay!!.show()
        } else {
            mChannelOverlay!!.hide()
        }
    }

    override fun onLogout() {
        // Tears down the session but keeps the service object: disconnect, run the disconnect
        // cleanup with a null exception, remove the notification and (on N and later) foreground
        // state, unregister the key receiver, reset the error count, then call logout. The key
        // receiver is registered only in onCreate, so it stays off until the service is created
        // again.
        disconnect()
        onConnectionDisconnected(null)

        if (mNotification != null) {
            mNotification!!.hide()
            mNotification = null
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE)
        }

        // Remove the key receiver if it hasn't been removed already
        try {
            unregisterReceiver(mKeysReceiver)
        } catch (iae: IllegalArgumentException) {
            iae.printStackTrace()
        }
        resetErrorTimes()
        logout()
    }

    override fun onReconnectNotificationDismissed() {
        // Marks the error as seen so it is not shown again before the next connect attempt.
        mErrorShown = true
    }

    override fun reconnect() {
        // Reconnecting simply starts a new connect with the current connection settings.
        connect()
    }

    override fun cancelReconnect() {
        // Hides the reconnect notification before the base class cancels the pending reconnect.
        if (mReconnectNotification != null) {
            mReconnectNotification!!.hide()
            mReconnectNotification = null
        }
        super.cancelReconnect()
    }

    override fun setOverlayShown(showOverlay: Boolean) {
        if (mChannelOverlay != null) {
            if (showOverlay) {
                mChannelOverlay!!.show()
            } else {
                mChannelOverlay!!.hide()
            }
        }
    }

    override val isOverlayShown: Boolean
        get() = mChannelOverlay!!.isShown

    override fun markErrorShown() {
        mErrorShown = true
        // The reconnect notification stays up while a reconnect is in progress.
        if (mReconnectNotification != null && !isReconnecting) {
            mReconnectNotification!!.hide()
            mReconnectNotification = null
        }
    }

    override val isErrorShown: Boolean
        get() = mErrorShown

    override fun onTalkKeyDown() {
        // The granted ring plays only when the button already shows pressed. Transmission starts
        // only in "ptt" mode, in non-toggle mode, while connected and not already talking; in
        // toggle mode, key-down does nothing and key-up flips the state.
        if (mPTTSoundEnabled && currentPttButtonStatus === STATUS_PTT_PRESS) {
            LauUtil.playRing(this, R.raw.ptt_granted)
        }
        if (settings != null && isConnectionEstablished && settings!!.inputMethod == "ptt" && !settings!!.isPushToTalkToggle && !isTalking) {
            setTalkingState(true)
        }
    }

    override fun onTalkKeyUp() {
        onTalkKeyUpInternal()
    }

    private fun onTalkKeyUpInternal(ignoreRing: Boolean = false) {
        // The sound is skipped once after a repeated CONNECT intent. Otherwise the release ring
        // plays when the button is busy, or when it is normal and this device is still talking.
        // Then in "ptt" mode, toggle mode flips talking on each release and plain mode stops it.
        if (isIgnoreReopenSounds) {
            isIgnoreReopenSounds = false
        } else {
            if (mPTTSoundEnabled && !ignoreRing) {
                if (currentPttButtonStatus === STATUS_PTT_BUSY) {
                    LauUtil.playRing(this, R.raw.ptt_release)
                } else if (currentPttButtonStatus === STATUS_PTT_NORMAL && isTalking) {
                    LauUtil.playRing(this, R.raw.ptt_release)
                }
            }
        }
        if (settings != null && isConnectionEstablished && settings!!.inputMethod == "ptt") {
            if (settings!!.isPushToTalkToggle) {
                setTalkingState(!isTalking)
            } else if (isTalking) {
                setTalkingState(false)
            }
        }
    }

    override val isSelfSosStart: Boolean
        get() = isSosStart

    override fun getMessageLog(): MutableList<IChatMessage>? {
        // Returns a read-only view over the live log, so later additions show through to the
        // caller.
        return Collections.unmodifiableList(mMessageLog)
    }

    override fun clearMessageLog() {
        mMessageLog?.clear()
    }

    override val isOtherSosStart: Boolean
        get() = isSosReceivedStart

    override fun setSuppressNotifications(suppressNotifications: Boolean) {
        mSuppressNotifications = suppressNotifications
    }

    override fun resetErrorFlag() {
        resetErrorTimes()
    }

    override fun hideTalkNotification() {
        if (mNotification != null) mNotification!!.hide()
    }

    override fun startUpdateLocation() {
        backgroundLocation()
    }

    override fun isSomebodyTalking(): Boolean {
        // Reports whether another user holds the floor, as tracked in onUserTalkStateUpdated.
        return isListening
    }

    /**
     * Only one channel sync runs at a time; a new request cancels the one before it.
     */
    private var syncAccessChannelJob: Job? = null

    /**
     * 頻道資料不同步，需要開立非同步更新頻道資料
     */
    private fun backgroundAccessChannel() {
        syncAccessChannelJob?.cancel()
        syncAccessChannelJob = CoroutineScope(Dispatchers.Main).launch {
            // The full result is cached as JSON for onUserJoinedChannel. If the stored channel is
            // no longer listed, the first channel becomes current and is joined; otherwise only
            // its id and alias are refreshed. A missing id becomes 0, and an empty list leaves the
            // stored channel untouched.
            val channelsResult = Repository.getUserChannels()
            if (channelsResult.isOK) {
                val pm = PrefsManager(this@MumlaService)
                pm.setAccessChannels(Gson().toJson(channelsResult.data()))

                val accessChannels = channelsResult.data().data
                accessChannels?.let {
                    if (it.isNotEmpty()) {
                        val firstChannel = it.firstOrNull {
                            it.channelName == pm.currentChannel
                        }
                        if (firstChannel == null) {
                            pm.setCurrentChannel(it[0].channelName)
                            pm.setCurrentChannelId(it[0].channelId?.toInt() ?: 0)
                            pm.setCurrentChannelAlias(it[0].channelAlias ?: "")
                            joinCurrentChannel()
                        } else {
                            pm.setCurrentChannelId(firstChannel.channelId?.toInt() ?: 0)
                            pm.setCurrentChannelAlias(firstChannel.channelAlias ?: "")
                        }
                    }
                }
            } else {
                // A failed fetch is only printed, and the cached channel list keeps its old value.
                channelsResult.errorPrint()
            }
        }
    }

    /**
     * 狀態不同步，需要開立非同步更新sos列表+自動排程120s檢查
     */
    private fun backgroundSosStatusList() {
        backgroundSosListJob?.cancel()
        // Waits 120 s, then replaces the received-SOS users with the server's data_sos_arr. If
        // none remain, the sound stops and the received alarm is cleared on the session channel;
        // otherwise the method calls itself, which cancels this finishing job and stores a new
        // one, so one check stays pending. A failed request or a missing list ends polling until
        // the next SOS start.
        backgroundSosListJob = CoroutineScope(Dispatchers.Main).launch {

            delay(120000L)

            val locationsResult = Repository.getUserLocations(-1)
            if (locationsResult.isOK) {
                val userLocationData = locationsResult.data()
                userLocationData.data_sos_arr?.let {
                    PrefsManager(this@MumlaService).apply {
                        updateSosReceivedUsers(it)
                        if (sosReceivedUsersStrWithoutSuffix.isEmpty()) {
                            setOtherSosSoundStart(false)
                            LauUtil.stopLoopRing(this@MumlaService, R.raw.sos)
                            setSosReceived(
                                "",
                                HumlaSession().sessionChannel,
                                false
                            )
                        } else {
                            // 仍有求救中的使用者，繼續排程檢查
                            backgroundSosStatusList()
                        }
                    }
                }
            }
        }
    }

    @Synchronized
    private fun backgroundLocation() {
        // For each enabled GPS or network provider, the last known fix is stored first so an
        // upload has data at once, then updates are requested every 5000 ms with no minimum
        // distance, delivered on the main looper. The upload loop starts even when neither
        // provider is enabled.
        manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        manager?.let {
            //獲取所有可用的位置提供器
            val providers = it.getProviders(true)
            if (providers.contains(LocationManager.GPS_PROVIDER)) {
                //如果是GPS
                saveLocation(it.getLastKnownLocation(LocationManager.GPS_PROVIDER), "gps Last") // update first
                it.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0f, this, Looper.getMainLooper())
            }
            if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
                //如果是Network
                saveLocation(it.getLastKnownLocation(LocationManager.NETWORK_PROVIDER), "network Last")
                it.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, 5000, 0f, this, Looper.getMainLooper()
                )
            }
            autoUpdateLocation()
        }
    }

    private fun autoUpdateLocation() {
        // Every 30 s the stored location is uploaded with the current channel id and own SOS flag.
        // With no stored location the upload is skipped but the loop keeps going, and it ends only
        // when locationJob is cancelled.
        locationJob?.cancel()
        locationJob = CoroutineScope(Dispatchers.Main).launch {
            val pm = PrefsManager(this@MumlaService)
            pm.latLng?.let {
                val updateResult = Repository.updateUserLocation(
                    pm.currentChannelId,
                    it,
                    isSelfSosStart
                )
                if (!updateResult.isOK) {
                    updateResult.errorPrint()
                }
            }
            delay(30000L)
            // The recursive call cancels this finishing job and stores the next one in
            // locationJob.
            autoUpdateLocation()
        }
    }

    override fun onLocationChanged(location: Location) {
        // Every new fix replaces the stored location that the upload loop reads.
        saveLocation(location, location.provider + " Update")
    }

    override fun onProviderDisabled(provider: String) {
    }

    override fun onProviderEnabled(provider: String) {
    }

    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
    }

    private fun saveLocation(location: Location?, logTag: String = "") {
        // A null location, such as a provider with no last known fix, is ignored.
        location?.apply {
            PrefsManager(this@MumlaService).setLocation(this)
        }
    }

    private fun locationLog(location: Location?, logTag: String = "") {
        location?.apply {
            // Formats every field of the fix on its own line and writes it at error level.
            val resultString =
                "当前的位置信息：\n" + "經度：" + longitude + "\n" + "纬度：" + latitude + "\n" + "高度：" + altitude + "\n" + "速度：" + speed + "\n" + "方向：" + bearing + "\n" + "定位精度：" + accuracy + "\n" + "時間：" + time
            Log.e(TAG, "locationLog: $resultString")
        }
    }

    override fun beforeConnect() {
        // Refreshes user configuration from the server each time a connection is about to start.
        updateUserConnectionASync()
    }

    private fun updateUserConnectionASync() {
        val pm = PrefsManager(this)
        // Runs only when logged in; each call cancels the previous check, so at most one request
        // is applied, and failures are printed.
        if (pm.isLogin == true) {
            checkOnlineJob?.cancel()
            checkOnlineJob = CoroutineScope(Dispatchers.Main).launch {
                val ret = Repository.updateUserConnection(pm.uuid)
                if (ret.isOK) {
                    val updateOnlineData = ret.data() as UpdateOnline
                    updateOnlineData.conf?.let {
                        userConfig(this@MumlaService, it)
                    }
                    updateOnlineData.u_data?.let {
                        pm.setDisplayName(it.display_name)
                    }
                    updateOnlineData.conf_list?.let {
                        userListConfig(this@MumlaService, it, pm)
                    }
                } else {
                    ret.errorPrint()
                }
            }
        }
    }

    /**
     * 無限次連線
     * @return maxErrorTimes
     */
    override fun getMaxErrorTimes(): Int {
        // Connect attempts are limited by this value, which the counter reset by resetErrorTimes
        // is measured against.
        return Int.MAX_VALUE
    }

    class MumlaBinder(service: MumlaService) : Binder() {
        /**
         * Keeps a strong reference to the service; clients reach it only through the
         * IMumlaService-typed property.
         */
        private val mService: MumlaService
        val service: IMumlaService
            get() = mService

        init {
            mService = service
        }
    }

    override fun clearChatNotifications() {

    }

    companion object {
        /** Reconnect delay after an exception  */
        const val RECONNECT_DELAY = 2000

        /** Minimum time between TTS messages in milliseconds  */
        const val TTS_THRESHOLD = 250

        /**
         * Passed as the wake lock level in setProximitySensorOn.
         */
        const val PROXIMITY_SCREEN_OFF_WAKE_LOCK = 32
    }
}
