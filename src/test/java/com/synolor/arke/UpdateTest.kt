/*
 * Tests the login screen's update check against the platform replacement, using Robolectric and
 * JobSupport.waitUntil. Each test starts a LoginActivity. The first two reach the UpdateAppDialog,
 * either through the check button or by calling UpdateAppDialog.show directly, and tap its update
 * button. They then check the installer intent or the refusal toast. The third makes the installed
 * version equal to the offered one and checks for the "latest version" toast.
 */
package com.synolor.arke

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.synolor.arke.app.download.UpdateAppDialog
import com.synolor.arke.app.download.UpdateAppModel
import com.synolor.arke.app.ui.activity.LoginActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Job 2: the login screen's update check against the platform replacement, which offers 2.0.0
 * (stubs/data.json) while the app is 1.0.0.
 */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun checkUpdate(): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Toasts are reset before the click, so later toast checks see only what this check
        // produced.
        ShadowToast.reset()
        activity.findViewById<View>(R.id.btn_chk_update).performClick()
        return activity
    }

    /** Waits for UpdateAppDialog and taps its update button. */
    private fun tapUpdate(activity: LoginActivity) {
        // Assigned inside the wait's lambda. The wait ends only once the tagged dialog exists and
        // its view has been created, so requireView below does not throw.
        var dialog: DialogFragment? = null
        JobSupport.waitUntil {
            dialog = activity.supportFragmentManager.findFragmentByTag("UpdateAppDialog") as DialogFragment?
            dialog?.view != null
        }
        dialog!!.requireView().findViewById<TextView>(R.id.tv_update).performClick()
    }

    @Test
    fun newerVersionIsDownloadedCheckedAndHandedToTheInstaller() {
        tapUpdate(checkUpdate())
        var install: Intent? = null
        // nextStartedActivity removes what it returns, so the intent is kept through also() the
        // moment one appears.
        JobSupport.waitUntil { shadowOf(app).nextStartedActivity?.also { install = it } != null }
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        assertEquals("application/vnd.android.package-archive", install!!.type)
        assertEquals("content://com.synolor.arke.fileprovider/cache/target.apk", install!!.data.toString())
        assertTrue(install!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The downloaded target.apk in the cache must have the stub APK's exact length.
        assertEquals(File("stubs/arke-2.0.0.apk").length(), File(app.cacheDir, "target.apk").length())
    }

    @Test
    fun downloadWhoseMd5DiffersIsNotInstalled() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Shows the dialog directly, without an update check, and with a 32-character MD5 that the
        // downloaded file is expected not to match.
        UpdateAppDialog.show(activity, UpdateAppModel("Arke", "", "https://server.example/download/arke-2.0.0.apk",
            "0".repeat(32), app.cacheDir))
        ShadowToast.reset()
        tapUpdate(activity)
        JobSupport.waitUntil { ShadowToast.getLatestToast() != null }
        assertEquals("md5不匹配", ShadowToast.getTextOfLatestToast())
        // After the MD5 mismatch toast, no installer activity has been started.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun sameVersionIsTheLatestAndDropsAnOldDownload() {
        // Makes the installed versionName equal to the offered 2.0.0, so the check reports the
        // latest version and deletes the target.apk written below.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "2.0.0"
        val old = File(app.cacheDir, "target.apk").apply { writeText("old") }
        checkUpdate()
        JobSupport.waitUntil { ShadowToast.getLatestToast() != null }
        assertEquals(app.getString(R.string.is_latest_version), ShadowToast.getTextOfLatestToast())
        assertFalse(old.exists())
    }
}
