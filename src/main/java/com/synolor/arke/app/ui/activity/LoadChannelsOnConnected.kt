/*
 * Fetches the user's channel list and refreshes the drawer, options menu and connection state
 * whether or not the request succeeds. On success it stores the list as JSON and reconciles the
 * saved current channel with it. If the saved channel is not in the list, the first entry becomes
 * current and the service joins it; otherwise only its id and alias are refreshed. The repeating
 * channel-list alarm is scheduled at the end either way.
 */
package com.synolor.arke.app.ui.activity

import com.google.gson.Gson
import com.synolor.arke.app.bean.AccessChannel
import com.synolor.arke.app.network.Repository
import com.synolor.arke.app.network.data
import com.synolor.arke.app.network.errorPrint
import com.synolor.arke.app.network.isOK
import com.synolor.arke.app.utils.PrefsManager
import com.synolor.arke.receiver.AlarmReceiver

suspend fun MumlaActivity.loadChannelsOnConnected() {
    val resp = Repository.getUserChannels()

    if (resp.isOK) {
        mDrawerAdapter?.notifyDataSetChanged()
        invalidateOptionsMenu()
        updateConnectionState(getService())

        val prefsManager = PrefsManager(this@loadChannelsOnConnected)

        prefsManager.setAccessChannels(Gson().toJson(resp.data()))
        val accessData: AccessChannel = resp.data()
        val accessChannels = accessData.data
        with(accessChannels) {
            // A null or empty list leaves the saved channel untouched and joins nothing.
            if (this == null) return@with
            if (isEmpty()) return@with
            val currentChannelExists = find {
                it.channelName == prefsManager.getCurrentChannel()
            }

            if (currentChannelExists == null) {
                prefsManager.apply {
                    setCurrentChannel(accessChannels!![0].channelName)
                    // A null channelId is stored as 0, and a null alias is stored as an empty
                    // string.
                    setCurrentChannelId(accessChannels!![0].channelId?.toInt() ?: 0)
                    setCurrentChannelAlias(accessChannels!![0].channelAlias ?: "")
                }
                mService?.joinCurrentChannel()
            } else {
                prefsManager.apply {
                    setCurrentChannelId(currentChannelExists.channelId?.toInt() ?: 0)
                    setCurrentChannelAlias(currentChannelExists.channelAlias ?: "")
                }
            }
        }
    } else {
        resp.errorPrint()

        mDrawerAdapter?.notifyDataSetChanged()
        invalidateOptionsMenu()
        updateConnectionState(getService())
    }

    AlarmReceiver.repeatChannelList(this)
}
