/*
 * Tests the Preferences screen and the About screen in Robolectric. Changing a preference is
 * checked in three places: the local Settings value, the service's state, and the platform's
 * stored conf for "alice", which is read back through JobSupport.platformState. Platform updates
 * arrive asynchronously, so they are awaited with waitUntil, while local settings are asserted
 * right away. Tests that change platform values restore them afterwards, because later tests
 * expect the platform's starting data.
 */
package com.synolor.arke

import android.content.DialogInterface
import android.content.Intent
import android.view.KeyEvent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.CheckBoxPreference
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.synolor.arke.JobSupport.app
import com.synolor.arke.JobSupport.waitUntil
import com.synolor.arke.preference.Preferences
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 12 (the Preferences activity: stored, sent to the platform, service reconfigured) and 13 (About screen). */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @After fun tearDown() = JobSupport.tearDown()

    /**
     * The value of [key] in the platform's conf for "alice", as a string. It is null when alice
     * has no conf entry or no such key.
     */
    private fun platformConf(key: String) = JobSupport.platformState().getAsJsonObject("conf")
        .getAsJsonObject("alice")?.get(key)?.asString

    /** Alice logged in, her service started (it listens to the settings), the Preferences screen open. */
    private fun openPreferences(): PreferenceFragmentCompat {
        JobSupport.login("alice", "alice123")
        // Opening the main screen starts alice's service before the Preferences screen opens, so
        // setting changes reach the service and the platform.
        JobSupport.openMain()
        val activity = Robolectric.buildActivity(Preferences::class.java).setup().get()
        // The preference fragment sits at android.R.id.content of the Preferences activity.
        return activity.supportFragmentManager.findFragmentById(android.R.id.content) as PreferenceFragmentCompat
    }

    /**
     * Fails the test with a NullPointerException when the screen has no preference under [key].
     */
    private fun <T : Preference> PreferenceFragmentCompat.pref(key: String): T = findPreference(key)!!

    @Test fun changedSettingIsStoredAndSentToThePlatform() {
        val autoAnswer = openPreferences().pref<CheckBoxPreference>("auto_answer")
        autoAnswer.performClick()
        // The local setting changes at once on the click; only the platform copy needs waiting
        // for.
        assertTrue(Settings.getInstance(app()).isAutoAnswer)
        waitUntil { platformConf("auto_answer") == "1" }
        autoAnswer.performClick()
        waitUntil { platformConf("auto_answer") == "0" }
    }

    @Test fun eachSettingGoesToItsPlatformKeyAndReconfiguresTheService() {
        val screen = openPreferences()
        val service = JobSupport.service!!
        // Platform keys differ from preference keys: input_bitrate is stored as "bitrate" and
        // input_quality as "hz". audio_per_packet is sent in milliseconds, so the list value "4"
        // becomes "40" (4 × 10 ms).
        val sent = mapOf("bitrate" to "32000", "hz" to "24000", "audio_per_packet" to "40",
            "sos_sound_self" to "0", "sos_sound_other" to "0")
        try {
            screen.pref<CheckBoxPreference>("preprocessor_enabled").isChecked = false // on by default, "0" on the platform
            screen.pref<ListPreference>("input_bitrate").value = "32000"
            screen.pref<ListPreference>("input_quality").value = "24000"
            screen.pref<ListPreference>("audio_per_packet").value = "4" // frames of 10 ms
            screen.pref<CheckBoxPreference>("sos_sound_self").isChecked = false
            screen.pref<CheckBoxPreference>("sos_sound_other").isChecked = false
            waitUntil { sent.all { (key, value) -> platformConf(key) == value } }
            screen.pref<CheckBoxPreference>("preprocessor_enabled").isChecked = true
            waitUntil { platformConf("preprocessor_enabled") == "1" }
            // Choosing voice activity reconfigures the service at once, so transmitMode reads 0
            // with no wait.
            screen.pref<ListPreference>("audioInputMethod").value = "voiceActivity"
            assertEquals(0, service.transmitMode)
            screen.pref<EditTextPreference>("arke_server_host").text = "other.arke.test"
            assertEquals(app().getString(R.string.change_domain_until_login), ShadowToast.getTextOfLatestToast())
            waitUntil { platformConf("server_host") == "other.arke.test" }
        } finally { // back to stubs/data.json's values
            screen.pref<ListPreference>("input_bitrate").value = "20000"
            screen.pref<ListPreference>("input_quality").value = "16000"
            screen.pref<ListPreference>("audio_per_packet").value = "2"
            screen.pref<CheckBoxPreference>("preprocessor_enabled").isChecked = false
            screen.pref<CheckBoxPreference>("sos_sound_self").isChecked = true
            screen.pref<CheckBoxPreference>("sos_sound_other").isChecked = true
            screen.pref<EditTextPreference>("arke_server_host").text = ""
            val kept = mapOf("bitrate" to "20000", "hz" to "16000", "audio_per_packet" to "20", "preprocessor_enabled" to "0",
                "sos_sound_self" to "1", "sos_sound_other" to "1", "server_host" to "")
            waitUntil { kept.all { (key, value) -> platformConf(key) == value } }
        }
    }

    @Test fun pushToTalkKeyIsTakenFromTheDialog() {
        val talkKey = openPreferences().pref<Preference>(Settings.PREF_PTT_KEY)
        // Opens the key-capture dialog. The key events below go straight to it.
        talkKey.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1))
        // Neither the BACK release nor the F1 press stores a key; the setting is still -1.
        assertEquals(-1, Settings.getInstance(app()).pushToTalkKey)
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F1))
        // Only the F1 release stores the key, and the summary then shows its key-code name.
        assertEquals(KeyEvent.KEYCODE_F1, Settings.getInstance(app()).pushToTalkKey)
        assertEquals(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_F1), talkKey.summary)
        talkKey.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        JobSupport.pump()
        assertEquals(-1, Settings.getInstance(app()).pushToTalkKey)
        assertEquals(app().getString(R.string.pref_ptt_key_none), talkKey.summary)
    }

    @Test fun aboutShowsTheVersionAndOpensTheWebsite() {
        JobSupport.login("alice", "alice123")
        val main = JobSupport.openMain(JobSupport.DRAWER_ABOUT).get()
        val version = app().packageManager.getPackageInfo(app().packageName, 0).versionName
        assertEquals("v$version", main.findViewById<TextView>(R.id.version).text.toString())
        main.findViewById<TextView>(R.id.website).performClick()
        // Drains Robolectric's queue of started activities to get the last one.
        // nextStartedActivity returns null when the queue is empty, which ends the sequence. If
        // nothing was started, last() throws.
        val started = generateSequence { shadowOf(app()).nextStartedActivity }.last()
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https", started.data?.scheme)
    }
}
