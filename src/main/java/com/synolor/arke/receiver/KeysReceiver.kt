/*
 * Logs the action of every broadcast it receives and defines the key action strings and key codes
 * that other code can match against. It does nothing else with the broadcasts, and subclasses can
 * override onReceive since the class is open.
 */
package com.synolor.arke.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

open class KeysReceiver : BroadcastReceiver() {
    private val TAG = javaClass.name

    override  fun onReceive(context: Context?, intent: Intent?) {
        if(intent!=null) {
            val action = intent.action
            if (action!=null){
                // The log shows whether the context was null, not the context itself.
                Log.e(TAG, "onReceive : " + action + "  context = " + (context == null))
            }
        }
    }


    /**
     * This interface is a callback contract for passing on a key action string.
     */
    interface KeyPressCallback {
        fun onKeyEvent(action: String)
    }

    companion object {
        /**
         * These are the broadcast action strings for key up and down events.
         */
        const val P1_UP = "android.intent.action.P1.up"
        const val P1_DOWN = "android.intent.action.P1.down"
        const val PTT_UP = "android.intent.action.PTT.up"
        const val PTT_DOWN = "android.intent.action.PTT.down"
        const val RUNBO_PTT_UP = "com.runbo.ptt.key.up"
        const val RUNBO_PTT_DOWN = "com.runbo.ptt.key.down"
        const val KEY_CODE_P1 = 131
        const val KEY_CODE_PTT = 230
    }
}
