/*
 * Turns hardware key broadcasts from push-to-talk handsets and Bluetooth headsets into actions on
 * a MumlaService: starting and stopping transmission, toggling an SOS alarm, and switching
 * channels. onReceive matches each intent action against static action lists that the constructor
 * fills, then hands it to a private handler. The PTT handlers set the service's button status and
 * start or stop recording through its audio handler. The SOS handlers share the isRelease and
 * isSecondPress flags with a one-second hold timer. The channel handlers read the permitted
 * channel list stored as JSON in preferences, save the chosen channel and join it, and canTalk
 * compares talk priorities to decide whether a press may cut in on the current speaker.
 */
package com.synolor.arke.receiver

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.CountDownTimer
import android.util.Log
import com.google.gson.Gson
import com.synolor.arke.R
import com.synolor.arke.Settings
import com.synolor.arke.app.bean.AccessChannel
import com.synolor.arke.app.ui.activity.LoginActivity
import com.synolor.arke.app.utils.LauUtil
import com.synolor.arke.app.utils._e
import com.synolor.arke.app.utils.PrefsManager
import com.synolor.arke.app.utils.isInForeground
import com.synolor.arke.service.MumlaService
import kotlin.jvm.JvmStatic
import se.lublin.humla.HumlaService

/**
 * Each instance appends the same actions to the shared companion lists in init, so a second
 * instance only repeats entries; the contains checks in onReceive give the same result either way.
 */
class KeyReceiver(service: MumlaService) : BroadcastReceiver() {
    var service: MumlaService = service
    /**
     * canPtt reads this flag; while it is false, PTT press and release broadcasts are dropped, and
     * broadcastCountDown sets it back to true 100 ms after it is started.
     */
    var canReceiveBroadcast = true
    /**
     * Runs 100 ms with a tick every 10 ms; the ticks do nothing and only onFinish has an effect.
     */
    val broadcastCountDown: CountDownTimer = object : CountDownTimer(100, 10) {
        override fun onTick(millisUntilFinished: Long) {
        }

        override fun onFinish() {
            canReceiveBroadcast = true
        }
    }
    /**
     * onReceive replaces this with a fresh Settings.getInstance on every broadcast, so the
     * handlers read the current instance.
     */
    var settings: Settings = Settings.getInstance(service)

    /**
     * Written false by sosDown and true by sosUp, and polled by the hold timer's ticks to see
     * whether the key was let go before the hold time ran out.
     */
    @Volatile
    var isRelease = false

    /**
     * True while an SOS is active; the hold-timer path and handleSos both flip it, so they share
     * one on/off state.
     */
    @Volatile
    var isSecondPress = false

    // Holding the SOS key for the whole countdown toggles the SOS state
    private val sosCountDownTimer: CountDownTimer = object : CountDownTimer(1000, 50) {

        // Fires every 50 ms while the key is held. If the key was released early the timer
        // cancels, so onFinish never runs and nothing toggles. For example, pressing at 0 ms and
        // releasing at 300 ms is caught by the next tick. If an SOS is already active, the loop
        // ring that sosDown stopped starts again, so a short tap leaves the alarm sounding.
        override fun onTick(millisUntilFinished: Long) {
            if (isRelease) {
                this.cancel()
                if (isSecondPress) {
                    if (settings.isSelfSosSoundEnabled) {
                        LauUtil.playLoopRing(this@KeyReceiver.service, R.raw.sos)
                    }
                }
            }
        }

        // Runs only when the key is held for the full 1000 ms. An active SOS is stopped without
        // restarting the ring, since sosDown already silenced it; otherwise the ring starts if
        // self-sound is enabled and the SOS begins.
        override fun onFinish() {
            if (isSecondPress) {
                isSecondPress = false
                this@KeyReceiver.stopSos()
            } else {
                isSecondPress = true
                if (settings.isSelfSosSoundEnabled) {
                    LauUtil.playLoopRing(this@KeyReceiver.service, R.raw.sos)
                }
                this@KeyReceiver.startSos()
            }
        }
    }

    /**
     * The lists are companion fields, so these entries are shared by every instance and by any
     * code that reads KeyReceiver.pttDowns and similar.
     */
    init {
        pttDowns.addAll(
            arrayListOf(
                BROADCAST_RUNBO_PTT_DOWN,
                BROADCAST_E760_PTT_DOWN,
                BROADCAST_UNKNOWN_PTT_DOWN,
                BROADCAST_SONIM_PTT_DOWN,
                BROADCAST_DFL_F034_PTT_DOWN,
                BROADCAST_ELEKTROBIT_PTT_DOWN,
                BROADCAST_ZELLO_PTT_DOWN,
                BROADCAST_ANDROID_PTT_KEY_DOWN,
                BROADCAST_RUNBO_POC_PTT_DOWN,
                BROADCAST_E81_PTT_DOWN,
                BROADCAST_DFL_A9_PTT_DOWN
            )
        )
        pttUps.addAll(
            arrayListOf(
                BROADCAST_RUNBO_PTT_UP,
                BROADCAST_E760_PTT_UP,
                BROADCAST_UNKNOWN_PTT_UP,
                BROADCAST_SONIM_PTT_UP,
                BROADCAST_DFL_F034_PTT_UP,
                BROADCAST_ELEKTROBIT_PTT_UP,
                BROADCAST_ZELLO_PTT_UP,
                BROADCAST_ANDROID_PTT_KEY_UP,
                BROADCAST_RUNBO_POC_PTT_UP,
                BROADCAST_E81_PTT_UP,
                BROADCAST_DFL_A9_PTT_UP
            )
        )
        pttKeys.addAll(arrayListOf(KEY_CODE_PTT, KEY_CODE_RUNBO_PTT))
        sosDowns.addAll(
            arrayListOf(
                BROADCAST_RUNBO_SOS_KEY_DOWN,
                BROADCAST_E760_SOS_DOWN,
                BROADCAST_ANDROID_SOS_KEY_DOWN
            )
        )
        sosUps.addAll(
            arrayListOf(
                BROADCAST_RUNBO_SOS_KEY_UP,
                BROADCAST_E760_SOS_UP,
                BROADCAST_ANDROID_SOS_KEY_UP
            )
        )
        knobKeys.addAll(arrayListOf(BROADCAST_RUNBO_KNOB_KEY))
        knobDowns.addAll(arrayListOf(BROADCAST_E887_CHANNEL_DOWN, BROADCAST_E550_CHANNEL_DOWN))
        knobUps.addAll(arrayListOf(BROADCAST_E887_CHANNEL_UP, BROADCAST_E550_CHANNEL_UP))
    }

    /**
     * The branches are exclusive and checked in order, so an action found in several lists is
     * handled only by the first match. Intents without an action are ignored.
     */
    override fun onReceive(context: Context, intent: Intent) {
        Log.e("KeyReceiver", "action = " + intent.action)

        val action = intent.action ?: return
        settings = Settings.getInstance(service)
        if (pttDowns.contains(action)) {
            this.startTalking()
        } else if (pttUps.contains(action)) {
            this.stopTalking()
        } else if (sosDowns.contains(action)) {
            // Hold-style SOS keys are ignored while SOS is disabled in settings; handleSos makes
            // the same check itself.
            if (settings.isSosEnabled) {
                sosDown()
            }
        } else if (sosUps.contains(action)) {
            if (settings.isSosEnabled) {
                sosUp()
            }
        } else if (BROADCAST_E550_SOS_KEY_LONG_PRESS == action) {
            // This long press toggles SOS at once, with no hold timer, because the long press is
            // already the hold.
            handleSos()
        } else if (BROADCAST_RUNBO_KNOB_KEY == action) {
            channelKnobByValue(intent = intent)
        } else if (knobUps.contains(action)) {
            // Knob up passes isUp=true, which moves to the previous entry of the access list; knob
            // down moves to the next entry.
            channelKnobByUpDown(true)
        } else if (knobDowns.contains(action)) {
            channelKnobByUpDown(false)
        } else if (BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT == action) {
            // Audio is routed over Bluetooth SCO only while the headset profile reports connected,
            // and SCO is turned off otherwise. The event arguments are then read for PTT or SOS.
            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            if (bluetoothAdapter != null) {
                val headsetState = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET)
                if (headsetState == BluetoothProfile.STATE_CONNECTED) {
                    service.HumlaSession().enableBluetoothSco()
                } else {
                    service.HumlaSession().disableBluetoothSco()
                }
            }
            pttBlueTooth(intent)
        } else if (BluetoothDevice.ACTION_FOUND == action) {
            val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
        }
    }

    /**
     * Expects an args array whose index 0 is the event type string and index 1 an Int state. For
     * example, ["TALK", 1] starts talking, ["TALK", 0] stops, and ["SOS", 1] toggles SOS. Missing
     * entries, wrong types and other states are ignored.
     */
    private fun pttBlueTooth(intent: Intent) {
        val bundle = intent.extras
        val eventArgs = bundle?.get("android.bluetooth.headset.extra.VENDOR_SPECIFIC_HEADSET_EVENT_ARGS")
        val args = eventArgs as? Array<*>
        if (args != null) {
            val type = args.getOrNull(0) as? String
            val state = args.getOrNull(1) as? Int
            if (BLUETOOTH_E0_EVENT_TALK == type) {
                if (state != null && state == 1) {
                    this.startTalking()
                } else if (state != null && state == 0) {
                    this.stopTalking()
                }
            } else if (BLUETOOTH_E0_EVENT_SOS == type) {
                if (state != null && state == 1) {
                    handleSos()
                }
            }
        }
    }

    /**
     * Runs func only while canReceiveBroadcast is true; both startTalking and stopTalking go
     * through this gate.
     */
    private fun canPtt(func: () -> Unit) {
        if (!canReceiveBroadcast) {
            return
        }
        func()
    }

    /**
     * There are three outcomes. When disconnected, the status becomes error and an error ring
     * plays if PTT sound is on and the user is logged in. When connected and nobody is being
     * heard, the status becomes press and recording starts with false. When someone is speaking,
     * canTalk decides between taking over with recording started with true and a listen-only
     * status.
     */
    private fun startTalking() {
        Log.e("TAG", "startTalking: ")
        canPtt {

            if (service.isConnected) {
                if (!service.isListening) {
                    service.setPttButtonStatus(HumlaService.STATUS_PTT_PRESS)
                    service.onTalkKeyDown()
                    // Audio handler failures are printed and swallowed, so the status already set
                    // to pressed and the onTalkKeyDown call stay in effect.
                    try {
                        service.audioHandler?.let {
                            it.startRecording(false)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    if (canTalk(service)) {
                        // Tell the current speaker to stop before taking over
                        service.getCurrentSpeaker()?.takeIf { it > 0 }
                            ?.let { currentSpeaker ->
                                service.HumlaSession()
                                    .sendUserTextMessage(currentSpeaker, "EGO_APP_PTT_TALK_STOP")
                            }
                        // Reached only after the current speaker, if its id is positive, was sent
                        // the stop text.
                        service.setPttButtonStatus(HumlaService.STATUS_PTT_PRESS)
                        service.onTalkKeyDown()
                        try {
                            service.audioHandler?.let {
                                it.startRecording(true)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } else {
                        // Priority not high enough: only the button status changes, with no
                        // onTalkKeyDown and no recording.
                        service.setPttButtonStatus(HumlaService.STATUS_PTT_LISTEN_ONLY_PRESS)

                    }

                }

            } else {
                service.setPttButtonStatus(HumlaService.STATUS_PTT_ERROR)
                if (service.isPttSoundEnabled && PrefsManager(service).isLogin) {
                    LauUtil.playRing(service, R.raw.error)
                }
            }
        }
    }

    /**
     * The status goes back to listen if someone is still audible and to normal otherwise, then
     * onTalkKeyUp runs and recording stops. When disconnected, only the status is reset.
     */
    private fun stopTalking() {
        Log.e("TAG", "stopTalking: ")

        canPtt {
            if (service.isConnected) {
                if (!service.isListening) {
                    service.setPttButtonStatus(HumlaService.STATUS_PTT_NORMAL)
                } else {
                    service.setPttButtonStatus(HumlaService.STATUS_PTT_LISTEN)
                }
                service.onTalkKeyUp()
                try {
                    service.audioHandler?.let {
                        it.stopRecording()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                service.setPttButtonStatus(HumlaService.STATUS_PTT_NORMAL)
            }
        }
    }

    /**
     * Does nothing while disconnected. If an SOS is active, the loop ring stops at once on press;
     * in both cases the one-second hold timer starts, and its result depends on whether the key
     * stays down.
     */
    private fun sosDown() {
        isRelease = false
        if (service.isConnected) {
            if (isSecondPress) {

                LauUtil.stopLoopRing(service, R.raw.sos)
                sosCountDownTimer.start()
            } else {
                sosCountDownTimer.start()
            }
        }
    }

    /**
     * Only records the release; the hold timer notices it on its next 50 ms tick.
     */
    private fun sosUp() {
        isRelease = true

    }

    /**
     * Toggles SOS at once, with the same effect as completing a hold. It needs a connection and
     * SOS enabled in settings.
     */
    private fun handleSos() {
        if (service.isConnected && settings.isSosEnabled) {
            if (isSecondPress) {
                LauUtil.stopLoopRing(service, R.raw.sos)
                stopSos()
                isSecondPress = false

            } else {
                if (settings.isSelfSosSoundEnabled) {
                    LauUtil.playLoopRing(service, R.raw.sos)
                }
                startSos()
                isSecondPress = true
            }
        }
    }

    /**
     * Sends the start text to the channel the session user is in. If the app isn't in the
     * foreground, it opens LoginActivity, and FLAG_ACTIVITY_NEW_TASK is required because a service
     * is not an activity context.
     */
    private fun startSos() {
        service.setSosButtonStatus(true)
        service.sendChannelTextMessage(service.sessionUser.channel.id, "EGO_APP_SOS_KEY_START", true)
        service.startUpdateLocation()
        if (!isInForeground(service)) {
            _e { "startSos()" }
            service.startActivity(
                Intent(service, LoginActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }

    private fun stopSos() {
        service.setSosButtonStatus(false)
        service.sendChannelTextMessage(service.sessionUser.channel.id, "EGO_APP_SOS_KEY_STOP", true)
        service.startUpdateLocation()
    }

    /**
     * The knob reports a 1-based position in the extra named by knobKey, default 1, used as an
     * index into the stored access list. For example, position 3 with 5 entries picks data[2],
     * while position 6 with 5 entries fails the size check and nothing changes. A position of 0 or
     * below makes the index lookup throw, and the catch absorbs it.
     */
    private fun channelKnobByValue(intent: Intent, knobKey: String = "channel") {
        if (service.isConnected) {
            val rootChannel = service.HumlaSession().rootChannel
            val subChannels = rootChannel.subchannels
            if (subChannels != null) {
                val manager = PrefsManager(service)
                val access = manager.accessChannels
                val position = intent.extras?.getInt(knobKey, 1)
                if (access.isNotEmpty() && position != null) {
                    try {
                        val accessChannels: AccessChannel? = Gson().fromJson(access, AccessChannel::class.java)
                        accessChannels?.run {
                            data?.run {
                                if (this.size < position) {
                                    null
                                } else {
                                    this
                                }
                            }?.let { channels ->
                                val iChannel = subChannels.find {
                                    // The access entry is matched to a server subchannel by name;
                                    // if no subchannel has that name, nothing is saved and no join
                                    // happens.
                                    it.name == channels[position - 1].channelName
                                }
                                iChannel?.run {
                                    val prefs = PrefsManager(service)
                                    // The change ring plays only when the name differs, but the
                                    // preferences are rewritten and the join is sent either way.
                                    if (prefs.currentChannel != this.name) {
                                        LauUtil.playRing(service, R.raw.change_channel)
                                    }
                                    prefs.currentChannel = this.name
                                    // The same values are also stored under keys built from the
                                    // login name, one ending in -c for the name and one in -cid
                                    // for the id.
                                    prefs.putString(prefs.loginName + "-c", this.name)
                                    // A null channelId becomes 0. A non-numeric one throws, and
                                    // the catch below takes it after currentChannel has already
                                    // been updated.
                                    prefs.currentChannelId = channels[position - 1].channelId?.toInt() ?: 0
                                    prefs.putInt(prefs.loginName + "-cid", prefs.currentChannelId)
                                    prefs.currentChannelAlias = channels[position - 1].channelAlias ?: ""
                                    service.HumlaSession().joinChannel(this.id)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

    }

    /**
     * Finds the current index by comparing each entry's channelId string with the stored
     * currentChannelId; if there is no match, position stays 0. Up moves to the previous index and
     * stops at 0, down moves to the next and stops at the last. For example, with 4 entries,
     * position 2 goes to 1 (up) or 3 (down), and position 3 stays 3 on down. With no match, up
     * stays at 0 and down goes to 1. An empty list makes the index lookup throw, and the catch
     * absorbs it.
     */
    private fun channelKnobByUpDown(isUp: Boolean) {
        if (service.isConnected) {
            val rootChannel = service.HumlaSession().rootChannel
            val subChannels = rootChannel.subchannels
            if (subChannels != null) {
                val manager = PrefsManager(service)
                val access = manager.accessChannels
                val channelId = manager.currentChannelId
                if (access.isNotEmpty()) {
                    try {
                        val accessChannels: AccessChannel? = Gson().fromJson(access, AccessChannel::class.java)
                        accessChannels?.data?.apply {
                            var position = 0
                            this.find {
                                it.channelId == channelId.toString()
                            }?.let {
                                position = this.indexOf(it)
                            }
                            var newPosition = 0
                            if (isUp) {
                                newPosition = if (position == 0) {
                                    0
                                } else {
                                    position - 1
                                }
                            } else {
                                newPosition = if (position == this.size - 1) {
                                    this.size - 1
                                } else {
                                    position + 1
                                }
                            }
                            val iChannel = subChannels.find {
                                it.name == this[newPosition].channelName
                            }
                            iChannel?.run {
                                val prefs = PrefsManager(service)
                                if (prefs.currentChannel != this.name) {
                                    LauUtil.playRing(service, R.raw.change_channel)
                                }
                                prefs.currentChannel = this.name
                                prefs.putString(prefs.loginName + "-c", this.name)
                                // Inside run, this is the matched channel, so this@apply is needed
                                // to reach the access list.
                                prefs.currentChannelId = this@apply[newPosition].channelId?.toInt() ?: 0
                                prefs.putInt(prefs.loginName + "-cid", prefs.currentChannelId)
                                prefs.currentChannelAlias = this@apply[newPosition].channelAlias ?: ""
                                service.HumlaSession().joinChannel(this.id)
                            }
                        }

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }


    companion object {
        const val BLUETOOTH_E0_EVENT_TALK = "TALK"
        const val BLUETOOTH_E0_EVENT_SOS = "SOS"
        /**
         * These lists start empty and are filled by each instance's init; onReceive reads them.
         */
        var pttDowns: MutableList<String> = arrayListOf()
        var pttUps: MutableList<String> = arrayListOf()
        var pttKeys: MutableList<Int> = arrayListOf()
        var sosDowns: MutableList<String> = arrayListOf()
        var sosUps: MutableList<String> = arrayListOf()
        var knobKeys: MutableList<String> = arrayListOf()
        var knobDowns: MutableList<String> = arrayListOf()
        var knobUps: MutableList<String> = arrayListOf()

        const val BROADCAST_ANDROID_PTT_KEY_DOWN = "com.android.PTT_KEY_DOWN"
        const val BROADCAST_ANDROID_PTT_KEY_UP = "com.android.PTT_KEY_UP"
        const val BROADCAST_ELEKTROBIT_PTT_DOWN = "com.elektrobit.pttbutton.PTTBUTTON_DOWN"
        const val BROADCAST_ELEKTROBIT_PTT_UP = "com.elektrobit.pttbutton.PTTBUTTON_UP"

        const val BROADCAST_ZELLO_PTT_DOWN = "com.zello.ptt.down"
        const val BROADCAST_ZELLO_PTT_UP = "com.zello.ptt.up"
        const val BROADCAST_ANDROID_SOS_KEY_DOWN =
            "com.android.SOS_KEY_DOWN"


        const val BROADCAST_RUNBO_PTT_DOWN = "com.runbo.ptt.key.down"
        const val BROADCAST_RUNBO_PTT_UP = "com.runbo.ptt.key.up"

        const val KEY_CODE_RUNBO_PTT = 302
        const val KEY_CODE_PTT = 230
        const val BROADCAST_RUNBO_POC_PTT_DOWN = "com.runbo.poc.key.down"
        const val BROADCAST_RUNBO_POC_PTT_UP = "com.runbo.poc.key.up"

        const val BROADCAST_RUNBO_KNOB_KEY = "com.runbo.knobkey.channel"

        const val BROADCAST_RUNBO_SOS_KEY_DOWN = "com.runbo.sos.key.down"
        const val BROADCAST_RUNBO_SOS_KEY_UP = "com.runbo.sos.key.up"
        const val BROADCAST_E760_SOS_DOWN = "android.intent.action.SOS.down"
        const val BROADCAST_E760_SOS_UP = "android.intent.action.SOS.up"
        const val BROADCAST_E760_PTT_DOWN = "android.intent.action.PTT.down"
        const val BROADCAST_E760_PTT_UP = "android.intent.action.PTT.up"
        const val BROADCAST_E81_PTT_DOWN = "com.android.ptt.key.down"
        const val BROADCAST_E81_PTT_UP = "com.android.ptt.key.up"
        const val BROADCAST_E550_SOS_KEY_LONG_PRESS =
            "android.intent.action.FUNC_LONG_PRESS"

        const val BROADCAST_E550_CHANNEL_DOWN = "com.android.action.KEYCODE_FORWARD_NEW"
        const val BROADCAST_E550_CHANNEL_UP = "com.android.action.KEYCODE_BACKWARD"

        const val BROADCAST_DFL_A9_PTT_LONG_PRESS =
            "com.dfl.ptt.longpress"

        const val BROADCAST_DFL_A9_PTT_UP = "com.dfl.a9.camup"
        const val BROADCAST_DFL_A9_PTT_DOWN = "com.dfl.a9.camdown"
        const val BROADCAST_DFL_F034_PTT_DOWN = "com.dfl.f034.pttdown"
        const val BROADCAST_DFL_F034_PTT_UP = "com.dfl.f034.pttup"
        const val BROADCAST_E887_CHANNEL_UP = "android.intent.action.CHANNELUP.down"
        const val BROADCAST_E887_CHANNEL_DOWN = "android.intent.action.CHANNELDOWN.down"

        // A user may interrupt the current speaker only with a higher talk priority
        @JvmStatic
        fun canTalk(service: MumlaService): Boolean {
            var canTalk = false
            // Nobody may interrupt while the session is in a temporary channel.
            if (service.HumlaSession().sessionChannel.isTemporary) {
                return canTalk
            }
            // The speaker name is normalized with getRealUsername before lookup; an empty result
            // means there is nobody to interrupt, so the answer is false.
            val currentSpeaker = LauUtil.getRealUsername(service.getCurrentSpeakerName())
            if (currentSpeaker.isEmpty() || currentSpeaker.length <= 0) return canTalk

            val prefs = PrefsManager(service)
            val userConfList = prefs.userConfList
            // Without a user configuration list there is no priority to compare, so interrupting
            // is refused.
            if (userConfList == null || userConfList.data == null || userConfList.data!!.isEmpty()) return canTalk
            // A speaker missing from the list, or with no conf or priority, counts as priority 0.
            val currentSpeakerPermission = userConfList.data!!.firstOrNull {
                it.account == currentSpeaker
            }?.conf?.priority ?: 0
            // Own priority must be strictly greater. For example, 3 against 3 gives false and 3
            // against a speaker not in the list gives true; missing settings count as 0, which can
            // never exceed a priority of 0 or more.
            if ((service.settings?.talkPriority ?: 0) > currentSpeakerPermission) {
                canTalk = true
            }
            return canTalk
        }


        /**
         * Like the other PTT constants, these take effect only through the pttDowns and pttUps
         * lists built in init.
         */
        const val BROADCAST_SONIM_PTT_DOWN = "com.sonim.intent.action.PTT_KEY_DOWN"
        const val BROADCAST_SONIM_PTT_UP = "com.sonim.intent.action.PTT_KEY_UP"
        const val BROADCAST_ANDROID_SOS_KEY_UP = "com.android.SOS_KEY_UP"

        /**
         * These generic PTT button actions are also in the PTT lists and are matched in onReceive
         * like the vendor-specific ones.
         */
        const val BROADCAST_UNKNOWN_PTT_DOWN =
            "android.intent.action.ACTION_PTT_BUTTON_DOWN"
        const val BROADCAST_UNKNOWN_PTT_UP =
            "android.intent.action.ACTION_PTT_BUTTON_UP"

    }
}
