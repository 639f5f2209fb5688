/*
 * Drives LoginActivity against the platform replacement at domain arke.test. One test enters
 * through the package's launch intent and checks that a good login starts MumlaActivity and stores
 * the token, the login flag, the default server and the current channel. The other runs three
 * failing tries on one activity and checks that each ends in its own toast, with no activity
 * started and no token stored. submit fills the form through the view binding and taps the button,
 * and toastAfterLogin waits for the result, so each try has finished before the next one begins.
 */
package com.synolor.arke

import android.content.Intent
import android.view.ViewGroup
import com.synolor.arke.app.ui.activity.LoginActivity
import com.synolor.arke.app.ui.activity.MumlaActivity
import com.synolor.arke.app.utils.PrefsManager
import com.synolor.arke.databinding.ActivityLoginBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Job 1: log in against the platform replacement (stubs/platform.py, domain arke.test). */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * The application both tests use for the package manager, PrefsManager and Robolectric's
     * record of started activities.
     */
    private val app = RuntimeEnvironment.getApplication()

    /** Types into the login form and taps the button. */
    private fun submit(activity: LoginActivity, name: String, password: String, domain: String) =
        ActivityLoginBinding.bind(activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)).apply {
            // Clearing the last toast first means the wait in toastAfterLogin can only succeed on
            // this try's toast; without it, the second and third tries would return at once with
            // the first try's text.
            ShadowToast.reset()
            idEtUsername.setText(name)
            idEtPassword.setText(password)
            idEtDomain.setText(domain)
            idBtnLogin.performClick()
        }

    /** The toast that ends a login try. */
    private fun toastAfterLogin(activity: LoginActivity, name: String, password: String, domain: String): String {
        val binding = submit(activity, name, password, domain)
        // A toast alone is not enough: the button must also be enabled, so a following submit is
        // not tapped before this try ends.
        JobSupport.waitUntil { ShadowToast.getLatestToast() != null && binding.idBtnLogin.isEnabled }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun launcherLogsInAndOpensTheMainScreen() {
        // The launch intent must resolve to LoginActivity, so this also checks that it is the
        // launcher entry.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(LoginActivity::class.java.name, launch.component!!.className)
        submit(Robolectric.buildActivity(LoginActivity::class.java, launch).setup().get(), "alice", "alice123", "arke.test")
        var next: Intent? = null
        // nextStartedActivity removes the intent it returns, so it is kept in next; a second call
        // would give the following intent or null.
        JobSupport.waitUntil { shadowOf(app).nextStartedActivity?.also { next = it } != null }
        assertEquals(MumlaActivity::class.java.name, next!!.component!!.className)
        val prefs = PrefsManager(app)
        assertTrue(prefs.token.isNotEmpty())
        assertTrue(prefs.isLogin)
        assertEquals("voice.arke.test", prefs.defaultServer.host)
        // The platform replacement stores "Alpha" as alice's current channel.
        assertEquals("Alpha", prefs.currentChannel)
    }

    @Test
    fun shortInputWrongPasswordAndUnreachablePlatformEachEndInTheirToast() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // A 5-character password gives incorrect_length, the wrong password gives login_failed
        // with the platform's message, and the .invalid domain gives network_error.
        assertEquals(app.getString(R.string.incorrect_length), toastAfterLogin(activity, "alice", "alice", "arke.test"))
        assertEquals(app.getString(R.string.login_failed, "Wrong account or password"),
            toastAfterLogin(activity, "alice", "alice124", "arke.test"))
        assertEquals(app.getString(R.string.network_error), toastAfterLogin(activity, "alice", "alice123", "nowhere.invalid"))
        assertNull(shadowOf(app).nextStartedActivity)
        // None of the three tries may leave a token behind: it stays the empty string.
        assertEquals("", PrefsManager(app).token)
    }
}
