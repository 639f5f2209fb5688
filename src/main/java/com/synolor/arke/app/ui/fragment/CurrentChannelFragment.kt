/*
 * Shows the current channel, along with a push-to-talk bar and an SOS button tied to the voice
 * service. The channel text is read from PrefsManager and redrawn whenever the channel or alias
 * key changes, through a SharedPreferences listener registered in onCreateView and removed in
 * onDestroyView. Touches on the bar and on the SOS button become broadcasts. The bar's look
 * follows the PTT states that the service pushes to mObserver, which getServiceObserver hands to
 * the base class. Both redraw paths read _binding and stop once the view is gone.
 */
package com.synolor.arke.app.ui.fragment

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.synolor.arke.R
import com.synolor.arke.app.utils.LauUtil
import com.synolor.arke.app.utils.PrefsManager
import com.synolor.arke.app.utils.hide
import com.synolor.arke.app.utils.toggle
import com.synolor.arke.databinding.FragmentCurrentChannelBinding
import com.synolor.arke.receiver.KeyReceiver
import com.synolor.arke.util.HumlaServiceFragment
import com.synolor.arke.util.HumlaServiceProvider
import se.lublin.humla.HumlaService
import se.lublin.humla.util.HumlaObserver
import se.lublin.humla.util.IHumlaObserver

/**
 * Home screen: the current channel (alias and name, as stored in PrefsManager and rewritten on
 * every join) with its own push-to-talk bar and SOS button; the activity hides its bar here.
 */
class CurrentChannelFragment : HumlaServiceFragment(), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set only between onCreateView and onDestroyView. showChannel and showPtt return early when
     * it is null, so callbacks that arrive after the view is destroyed do nothing.
     */
    private var _binding: FragmentCurrentChannelBinding? = null
    private var prefs: PrefsManager? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentCurrentChannelBinding.inflate(inflater, container, false)
        _binding = binding
        val prefs = PrefsManager(requireContext())
        this.prefs = prefs
        // Paired with the unregister call in onDestroyView; without that call, the fragment would
        // keep receiving changes after its view is gone.
        prefs.sp().registerOnSharedPreferenceChangeListener(this)
        showChannel()
        binding.errMsg.hide()
        binding.targetPanel.hide()
        // Paints the idle state before the service reports anything. mObserver is already set at
        // this point because property initializers run when the fragment is constructed, before
        // onCreateView.
        mObserver.onPtt(HumlaService.STATUS_PTT_NORMAL)

        // Same broadcasts as the hardware keys; CANCEL counts as a release.
        binding.pushToTalkView.setOnTouchListener { _, event ->
            when (event.action) {
                // Sends the first entry of KeyReceiver.pttDowns, and on release the first entry of
                // pttUps, so a press and its release use matching actions.
                MotionEvent.ACTION_DOWN -> requireContext().sendBroadcast(Intent(KeyReceiver.pttDowns[0]))
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> requireContext().sendBroadcast(Intent(KeyReceiver.pttUps[0]))
            }
            // Consuming ACTION_DOWN is what lets this view go on to receive the matching ACTION_UP
            // or ACTION_CANCEL.
            true
        }
        binding.sos.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> requireContext().sendBroadcast(Intent(KeyReceiver.BROADCAST_RUNBO_SOS_KEY_DOWN))
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> requireContext().sendBroadcast(Intent(KeyReceiver.BROADCAST_RUNBO_SOS_KEY_UP))
            }
            true
        }
        return binding.root
    }

    override fun onDestroyView() {
        prefs?.sp()?.unregisterOnSharedPreferenceChangeListener(this)
        _binding = null
        super.onDestroyView()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // The alias key is matched by its literal String, so renaming that key in PrefsManager
        // also needs this String changed.
        if (key == PrefsManager.MUMBLE_CHANNEL || key == "current_channel_alias") showChannel()
    }

    private fun showChannel() {
        val binding = _binding ?: return
        val prefs = prefs ?: return
        val name = prefs.currentChannel
        val alias = prefs.currentChannelAlias
        // An alias Ops on channel Root shows "Ops (Root)"; when the alias equals the name, only
        // the name is shown.
        binding.channelName.text = if (alias == name) name else "$alias ($name)"
    }

    override fun getServiceObserver(): IHumlaObserver = mObserver

    private val mObserver = object : HumlaObserver() {
        override fun onPtt(pttStatus: Int) {
            val context = context ?: return
            // Falls back to an empty String when the activity provides no service, so the listen
            // states still show the speaker line, only blank.
            val speaker = (activity as? HumlaServiceProvider)?.service?.getCurrentSpeakerDisplayName() ?: ""
            when (pttStatus) {
                HumlaService.STATUS_PTT_NORMAL -> showPtt(LauUtil.PttColors.NORMAL, R.drawable.icon_ptt_normal,
                    getString(R.string.ptt_press_to_talk), ContextCompat.getColor(context, R.color.talk_normal), null)
                // While this device transmits, the speaker line shows the user's own display name
                // from PrefsManager.
                HumlaService.STATUS_PTT_PRESS -> showPtt(LauUtil.PttColors.PUSHED, R.drawable.icon_ptt_pushed,
                    getString(R.string.app_name), Color.BLACK, PrefsManager(context).displayName)
                HumlaService.STATUS_PTT_LISTEN -> showPtt(LauUtil.PttColors.LISTEN_ONLY, R.drawable.icon_ptt_listen_only,
                    getString(R.string.ptt_listening), Color.BLACK, speaker)
                // The error and busy states pass a null speaker, which hides that line.
                HumlaService.STATUS_PTT_ERROR -> showPtt(LauUtil.PttColors.ERROR, R.drawable.icon_ptt_error,
                    getString(R.string.ptt_disconnected), Color.BLACK, null)
                HumlaService.STATUS_PTT_LISTEN_ONLY_PRESS -> showPtt(LauUtil.PttColors.LISTEN_ONLY, R.drawable.icon_ptt_listen_only_pushed,
                    getString(R.string.ptt_listening), Color.BLACK, speaker)
                HumlaService.STATUS_PTT_BUSY -> showPtt(LauUtil.PttColors.LISTEN_ONLY, R.drawable.icon_ptt_listen_only,
                    getString(R.string.ptt_busy), Color.BLACK, null)
            }
        }
    }

    /** Paints the bar as the activity paints its own; a null speaker hides the speaker line. */
    private fun showPtt(background: Int, icon: Int, label: String, labelColor: Int, speaker: String?) {
        val binding = _binding ?: return
        binding.pushToTalkView.setBackgroundColor(background)
        binding.pushtotalk.setImageResource(icon)
        binding.channelLabel.text = label
        binding.channelLabel.setTextColor(labelColor)
        // The speaker text is black in every state, while the label colour changes with the state.
        binding.speakerName.setTextColor(Color.BLACK)
        binding.speakerName.toggle(speaker != null)
        binding.speakerName.text = speaker ?: ""
    }
}
