package com.synolor.arke

import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.synolor.arke.JobSupport.waitUntil
import com.synolor.arke.app.network.Repository
import com.synolor.arke.app.ui.activity.LoginActivity
import com.synolor.arke.app.ui.activity.MumlaActivity
import com.synolor.arke.app.utils.PrefsManager
import com.synolor.arke.db.MumlaSQLiteDatabase
import com.synolor.arke.service.MumlaService
import com.synolor.arke.util.MumlaTrustStore
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.security.KeyStore

/** Main screen and connection (job 3), log out (14), notifications (18), client certificate (20), licence. */
@RunWith(RobolectricTestRunner::class)
class ConnectionTest {
    private val app get() = JobSupport.app()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @After fun after() = JobSupport.tearDown()

    /**
     * Job 3: the connect task starts the service, which connects and joins the current channel; header and banner show it.
     * Recreated, the screen still follows the network. Connecting again while connected disconnects and goes on to the online check.
     */
    @Test fun connectsAndJoinsTheCurrentChannel() {
        JobSupport.login("alice", "alice123")
        JobSupport.trustServer()
        val controller = JobSupport.openMain()
        val activity = controller.get()
        assertEquals("Alice : Alpha Team", activity.findViewById<TextView>(R.id.user_name).text.toString())
        val service = JobSupport.connect(activity)
        waitUntil { service.sessionChannel.name == "Alpha" }
        waitUntil { activity.findViewById<TextView>(R.id.err_msg).text.toString() == "Connected" }
        waitUntil { "Charlie" in PrefsManager(activity).accessChannels }

        val again = controller.recreate().get()
        assertTrue(shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction("android.net.conn.CONNECTIVITY_CHANGE") })
        waitUntil { again.service != null }
        val code = "c%07x".format(System.nanoTime() and 0xfffffff).also { PrefsManager(app).putString("unique_id", it) }
        again.connect(PrefsManager(app).defaultServer)
        JobSupport.pump()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).runOneTask() // the button's listener
        assertFalse(again.isFinishing)
        assertTrue(PrefsManager(app).isLogin)
        waitUntil { JobSupport.platformState().getAsJsonObject("online").getAsJsonObject("alice")?.get("code")?.asString == code }
    }

    /** Job 3: without a login the main screen only opens the login screen: no service, no connect. */
    @Test fun withoutLoginTheMainScreenOpensTheLoginScreen() {
        val activity = Robolectric.buildActivity(MumlaActivity::class.java).create().get()
        assertTrue(activity.isFinishing)
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertNull(shadowOf(app).nextStartedService)
    }

    /** Job 3: an unknown server certificate makes the app ask; confirming stores it in the app's trust store. */
    @Test fun asksToTrustAnUnknownServerCertificate() {
        JobSupport.login("alice", "alice123")
        val activity = JobSupport.openMain().get()
        Repository.connectToServerTask(activity, activity.database, PrefsManager(activity).defaultServer)
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.certificate_info_text) != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.findViewById<TextView>(R.id.certificate_info_text)!!.text.contains("SHA-256: "))
        assertFalse(JobSupport.service!!.isConnected)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { MumlaTrustStore.getTrustStore(app).getCertificate("voice.arke.test") != null }
    }

    /** Licence: after login the main screen's online check is refused (rc 111): notice posted, user signed out. */
    @Test fun refusedOnlineCheckSignsTheUserOut() {
        JobSupport.login("alice", "alice123")
        val activity = JobSupport.openMain(null).get()
        waitUntil { activity.isFinishing }
        assertFalse(PrefsManager(app).isLogin)
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        val notice = notifications.getNotification(997)
        assertEquals(app.getString(R.string.server_verify_expired_msg), notice.extras.getString(Notification.EXTRA_TEXT))
    }

    /** Job 14: log out from the drawer: disconnected, service stopped, login screen, login flag cleared. */
    @Test fun logoutFromTheDrawer() {
        val activity = JobSupport.connected().get()
        val drawer = activity.findViewById<ListView>(R.id.left_drawer)
        val position = (0 until drawer.adapter.count).first { drawer.adapter.getItemId(it) == JobSupport.DRAWER_LOGOUT.toLong() }
        drawer.performItemClick(drawer.adapter.getView(position, null, drawer), position, JobSupport.DRAWER_LOGOUT.toLong())
        waitUntil { activity.isFinishing }
        assertFalse(JobSupport.service!!.isConnected)
        assertEquals(MumlaService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertFalse(PrefsManager(app).isLogin)
    }

    /** Job 18: the connection notification with its actions (mute), then a lost connection's reconnect notification (connect). */
    @Test fun connectionAndReconnectNotifications() {
        JobSupport.login("alice", "alice123")
        JobSupport.trustServer()
        val service = JobSupport.startService()
        Repository.connectToServerTask(app, MumlaSQLiteDatabase(app).apply { open() }, PrefsManager(app).defaultServer)
        waitUntil { service.isConnected && notifications.getNotification(1)?.actions?.size == 3 }
        val connection = notifications.getNotification(1)
        assertEquals(app.getString(R.string.connected), connection.extras.getString(Notification.EXTRA_TEXT))
        connection.actions[0].actionIntent.send()
        waitUntil { service.sessionUser.isSelfMuted }
        // The same name elsewhere takes the session over: the connection is lost.
        JobSupport.peer("alice", service.sessionUser.name)
        waitUntil { notifications.getNotification(2) != null }
        val reconnect = notifications.getNotification(2)
        assertEquals(app.getString(R.string.connect), reconnect.actions[0].title)
        reconnect.actions[0].actionIntent.send()
        waitUntil { service.isConnected && notifications.getNotification(2) == null }
    }

    /** Job 20: the first run generates a client certificate into the database; the connect sends it (temporary channels need it). */
    @Test fun clientCertificateGeneratedStoredAndSent() {
        JobSupport.login("alice", "alice123")
        JobSupport.trustServer()
        val activity = JobSupport.openMain().get()
        val settings = Settings.getInstance(activity)
        waitUntil { settings.isUsingCertificate }
        val p12 = activity.database!!.getCertificateData(settings.defaultCertificate)
        val service = JobSupport.connect(activity)
        val connect = shadowOf(app).allStartedServices.last { it.action == "se.lublin.humla.CONNECT" }
        assertArrayEquals(p12, connect.getByteArrayExtra("certificate"))
        service.createChannel(0, "tmp-cert", "", 0, true)
        waitUntil { service.sessionChannel.name == "tmp-cert" }
    }

    // Rules the connection rests on

    /** Trust: a host that already has another certificate trusted is not silently given the new one. */
    @Test fun anotherCertificateForATrustedHostIsRefused() {
        JobSupport.login("alice", "alice123")
        val activity = JobSupport.openMain().get()
        val settings = Settings.getInstance(activity)
        waitUntil { settings.isUsingCertificate }
        val p12 = KeyStore.getInstance("PKCS12").apply { load(activity.database!!.getCertificateData(settings.defaultCertificate).inputStream(), CharArray(0)) }
        val other = p12.getCertificate(p12.aliases().nextElement())
        MumlaTrustStore.saveTrustStore(app, MumlaTrustStore.getTrustStore(app).apply { setCertificateEntry("voice.arke.test", other) })
        Repository.connectToServerTask(activity, activity.database, PrefsManager(activity).defaultServer)
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.certificate_info_text) != null }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.trust_add_failed) }
        assertEquals(other, MumlaTrustStore.getTrustStore(app).getCertificate("voice.arke.test"))
    }

    /** A lost connection turns the banner red: "Disconnected" and the error below it. */
    @Test fun lostConnectionShowsTheErrorInTheBanner() {
        val activity = JobSupport.connected().get()
        JobSupport.peer("alice", JobSupport.service!!.sessionUser.name)
        val banner = activity.findViewById<TextView>(R.id.err_msg)
        waitUntil { banner.text.startsWith(app.getString(R.string.prompt_disconnected) + "\n") }
        assertEquals(Color.RED, banner.currentTextColor)
    }
}
