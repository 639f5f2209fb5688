/*
 * Drawer toggle that refreshes the options menu when the drawer opens or closes, and rebuilds the
 * drawer list when it opens.
 */
package com.synolor.arke.app.ui.activity

import android.view.View
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.drawerlayout.widget.DrawerLayout

import com.synolor.arke.R

class MumlaDrawerToggle constructor(
    private val activity: MumlaActivity,
    layout: DrawerLayout
) :
    ActionBarDrawerToggle(activity, layout, R.string.drawer_open, R.string.drawer_close) {

    override fun onDrawerClosed(drawerView: View) {
        activity.invalidateOptionsMenu()
    }

    override fun onDrawerStateChanged(newState: Int) {
        super.onDrawerStateChanged(newState)

        // Without a bound service, nothing beyond the base handling happens.
        val service = activity.getService() ?: return
        if (!service.isConnected)
            return

        val session = service.HumlaSession()
        // Any drawer state change while connected and talking stops transmission, unless the
        // push-to-talk toggle setting is on.
        if (session.isTalking()) {
            if (!activity.mSettings.isPushToTalkToggle)
                session.setTalkingState(false)
        }
    }

    override fun onDrawerOpened(drawerView: View) {
        activity.invalidateOptionsMenu()

        activity.mDrawerAdapter?.generateList()
    }
}
