/*
 * Hosts the settings screen. The activity switches to a theme with an action bar, shows an up
 * button that closes it, and adds the preference fragment only on first creation, since the
 * fragment manager restores it after recreation. The fragment inflates the preference tree and
 * gives the push-to-talk key entry a dialog that captures one key press. storeKey writes the key
 * code to shared preferences, and showKey reads it back through Settings to fill the summary.
 */
package com.synolor.arke.preference

import android.os.Bundle
import android.view.KeyEvent
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.synolor.arke.R
import com.synolor.arke.Settings

/**
 * Settings screen over the default SharedPreferences (xml/preferences.xml). Settings reads the
 * values, and MumlaService and MumlaActivity react to each change.
 */
class Preferences : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The app theme has no action bar; this screen shows one with an up button.
        setTheme(R.style.Theme_AppCompat_Light_DarkActionBar)
        // setTheme has to run before super.onCreate, or the window is built with the app theme and
        // no action bar.
        super.onCreate(savedInstanceState)
        setTitle(R.string.drawer_settings)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, PreferencesFragment()).commit()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    class PreferencesFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.preferences, rootKey)
            // If the xml has no such preference, the rest of the setup is skipped.
            val talkKey = findPreference<Preference>(Settings.PREF_PTT_KEY) ?: return
            showKey(talkKey)
            // The next key released in the dialog becomes the push-to-talk key; back cancels.
            talkKey.setOnPreferenceClickListener {
                AlertDialog.Builder(requireContext())
                    .setTitle(R.string.pref_ptt_key)
                    .setMessage(R.string.pref_ptt_key_press)
                    .setNegativeButton(R.string.pref_ptt_key_clear) { _, _ -> storeKey(talkKey, -1) }
                    .setOnKeyListener { dialog, keyCode, event ->
                        if (keyCode == KeyEvent.KEYCODE_BACK || event.action != KeyEvent.ACTION_UP) {
                            // Returning false leaves back to the dialog, which cancels it.
                            // Key-down events are ignored too, so a key is stored only when
                            // released.
                            false
                        } else {
                            storeKey(talkKey, keyCode)
                            dialog.dismiss()
                            true
                        }
                    }
                    .show()
                // True marks the click as handled.
                true
            }
        }

        private fun storeKey(preference: Preference, keyCode: Int) {
            // Clearing stores −1; showKey treats any negative code as no key.
            preference.sharedPreferences.edit().putInt(Settings.PREF_PTT_KEY, keyCode).apply()
            showKey(preference)
        }

        private fun showKey(preference: Preference) {
            val keyCode = Settings.getInstance(requireContext()).getPushToTalkKey()
            // keyCodeToString gives names such as KEYCODE_VOLUME_UP.
            preference.summary = if (keyCode < 0) getString(R.string.pref_ptt_key_none) else KeyEvent.keyCodeToString(keyCode)
        }
    }
}
