package com.synolor.arke

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.media.SoundPool
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.synolor.arke.app.network.Repository
import com.synolor.arke.app.ui.activity.LoginActivity
import com.synolor.arke.app.ui.activity.MumlaActivity
import com.synolor.arke.app.utils.LauUtil
import com.synolor.arke.app.utils.PrefsManager
import com.synolor.arke.service.IChatMessage
import com.synolor.arke.service.MumlaService
import com.synolor.arke.util.MumlaTrustStore
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSoundPool
import se.lublin.humla.model.IMessage
import se.lublin.humla.model.Server
import se.lublin.humla.model.Session
import se.lublin.humla.util.HumlaException
import se.lublin.humla.util.HumlaObserver
import java.io.File
import java.security.cert.X509Certificate
import java.util.Collections
import java.util.IdentityHashMap
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager

/**
 * Shared test support: the system's part that Robolectric leaves out (started service intents reach
 * the one MumlaService, binds get its binder), login, the main screen, the connect, a peer member.
 * Call [tearDown] in @After: it ends the voice connections.
 */
object JobSupport {
    /** MumlaActivity's drawer ids (private there). */
    const val DRAWER_SETTINGS = 10
    const val DRAWER_CHANNEL_LIST = 11
    const val DRAWER_CURRENT_CHANNEL = 12
    const val DRAWER_LOGOUT = 13
    const val DRAWER_ABOUT = 14
    const val DRAWER_MAP = 15
    const val DRAWER_SOS_MAP = 16
    const val DRAWER_USER_LIST = 17

    @JvmStatic var service: MumlaService? = null
    private val delivered = Collections.newSetFromMap(IdentityHashMap<Intent, Boolean>())
    private val peers = mutableListOf<Peer>()

    @JvmStatic fun app() = RuntimeEnvironment.getApplication()

    /** Runs the main looper (and hands started service intents to the service) until [condition] holds. */
    @JvmStatic @JvmOverloads
    fun waitUntil(timeoutMs: Long = 20000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            pump()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
            Thread.sleep(50)
        }
    }

    /** Idles the main looper and delivers each new startService intent to the service's onStartCommand. */
    @JvmStatic fun pump() {
        shadowOf(Looper.getMainLooper()).idle()
        val s = service ?: return
        for (intent in shadowOf(app()).allStartedServices) {
            if (intent.component?.className == MumlaService::class.java.name && delivered.add(intent)) {
                s.onStartCommand(intent, 0, delivered.size)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
    }

    /** Logs in through LoginActivity (domain arke.test), which stores the token, default server and channel. */
    @JvmStatic fun login(account: String, password: String) {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.id_et_username).setText(account)
        login.findViewById<EditText>(R.id.id_et_password).setText(password)
        login.findViewById<EditText>(R.id.id_et_domain).setText("arke.test")
        login.findViewById<View>(R.id.id_btn_login).performClick()
        waitUntil { login.isFinishing }
        while (shadowOf(app()).nextStartedActivity != null) continue // the main screen it asked for
    }

    /** Creates the MumlaService that started intents and binds reach. */
    @JvmStatic fun startService(): MumlaService {
        val s = Robolectric.buildService(MumlaService::class.java).create().get()
        service = s
        shadowOf(app()).setComponentNameAndServiceForBindService(
            ComponentName(app(), MumlaService::class.java), s.onBind(Intent(app(), MumlaService::class.java)))
        return s
    }

    /**
     * Opens the main screen on a drawer screen (no automatic connect), permissions granted, service bound.
     * drawer null: no EXTRA_DRAWER_FRAGMENT, as after login (the automatic connect with its online check).
     */
    @JvmStatic @JvmOverloads
    fun openMain(drawer: Int? = DRAWER_CURRENT_CHANNEL): ActivityController<MumlaActivity> {
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        if (service == null) startService()
        val intent = Intent(app(), MumlaActivity::class.java)
        if (drawer != null) intent.putExtra(MumlaActivity.EXTRA_DRAWER_FRAGMENT, drawer)
        val controller = Robolectric.buildActivity(MumlaActivity::class.java, intent).setup()
        waitUntil { controller.get().service != null || controller.get().isFinishing }
        return controller
    }

    /** Stores the voice server's certificate in the app's trust store, as the trust dialog's confirm does. */
    @JvmStatic fun trustServer() {
        val all = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun getAcceptedIssuers() = arrayOf<X509Certificate>()
        }
        val tls = SSLContext.getInstance("TLS").apply { init(null, arrayOf(all), null) }
        val host = "voice.arke.test"
        (tls.socketFactory.createSocket(host, 64738) as SSLSocket).use { socket ->
            val certificate = socket.session.peerCertificates[0]
            val store = MumlaTrustStore.getTrustStore(app())
            store.setCertificateEntry(host, certificate)
            MumlaTrustStore.saveTrustStore(app(), store)
        }
    }

    /**
     * Starts the connect the app's way (Repository.connectToServerTask) and waits until the service is connected.
     * First waits for the client certificate that the first run generates (temporary channels need it).
     */
    @JvmStatic fun connect(activity: MumlaActivity): MumlaService {
        waitUntil { Settings.getInstance(activity).isUsingCertificate }
        Repository.connectToServerTask(activity, activity.database, PrefsManager(activity).defaultServer)
        waitUntil { service!!.isConnected }
        return service!!
    }

    /** login + trustServer + openMain(drawer) + connect: the app connected, in the account's current channel. */
    @JvmStatic @JvmOverloads
    fun connected(drawer: Int = DRAWER_CURRENT_CHANNEL, account: String = "alice", password: String = "alice123"): ActivityController<MumlaActivity> {
        login(account, password)
        trustServer()
        val controller = openMain(drawer)
        connect(controller.get())
        waitUntil { runCatching { service!!.sessionChannel.name == PrefsManager(app()).currentChannel }.getOrDefault(false) }
        return controller
    }

    /** A second member on the voice server (account bob or carol), connected and synchronized; events run on the main looper. */
    @JvmStatic @JvmOverloads
    fun peer(account: String, name: String = "$account-peer0001"): Peer = Peer(name).also { peers.add(it); waitUntil { it.synced } }

    /** The texts of the visible TextViews under [view], in layout order. */
    @JvmStatic fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Moves the peer into the app's current channel and waits until the service sees it there. */
    @JvmStatic fun joinApp(peer: Peer) {
        val channel = service!!.sessionChannel.id
        peer.session.joinChannel(channel)
        waitUntil { service!!.getUser(peer.session.sessionId)?.channel?.id == channel }
    }

    /** Waits until the service has handled (and logged) one more text message [text] than before the call. */
    @JvmStatic fun logged(text: String) {
        val count = { service!!.getMessageLog()!!.count { (it as? IChatMessage.TextMessage)?.message?.message == text } }
        val before = count()
        waitUntil { count() > before }
    }

    /** What the platform replacement keeps (stubs/run/platform-state.json): locations, config changes. */
    @JvmStatic fun platformState(): JsonObject =
        JsonParser.parseString(File(System.getenv("ARKE_STUBS_RUN") ?: "stubs/run", "platform-state.json").readText()).asJsonObject

    /** A touch event [action] (MotionEvent.ACTION_DOWN, ACTION_UP) on [view], as a finger gives it. */
    @JvmStatic fun touch(view: View, action: Int) = view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))

    /** Robolectric's record of the pool that plays LauUtil's looping rings (SOS alarm, call). */
    @JvmStatic fun loopSounds(): ShadowSoundPool =
        shadowOf(LauUtil::class.java.getDeclaredField("loopSoundPool").apply { isAccessible = true }.get(null) as SoundPool)

    /** Sends the broadcast [action], as a hardware key's driver does. */
    @JvmStatic fun broadcast(action: String) = app().sendBroadcast(Intent(action))

    /** How many text messages [text] the peer has received. */
    @JvmStatic fun said(peer: Peer, text: String) = peer.messages.count { it.message == text }

    /** Ends the voice connections of the service and the peers. */
    @JvmStatic fun tearDown() {
        peers.forEach { it.session.close() }
        peers.clear()
        service?.let { it.cancelReconnect(); it.disconnect(); it.onDestroy() } // onDestroy: the notification's static receiver goes too
        service = null
        delivered.clear()
    }

    /** [name]: the voice user name; the app's own are "<account>-<8 characters>". */
    class Peer(name: String) : HumlaObserver() {
        @Volatile var synced = false
        val messages = mutableListOf<IMessage>()
        val session = Session(Server(-1, "Arke Voice", "voice.arke.test", 64738, name, ""),
            "peer", null, null, MumlaTrustStore.getTrustStorePath(app()), MumlaTrustStore.getTrustStorePassword().toCharArray(),
            MumlaTrustStore.getTrustStoreFormat(), null, null, Handler(Looper.getMainLooper())::post, this,
            object : Session.Listener {
                override fun onSynchronized() { synced = true }
                override fun onEnded(e: HumlaException?, untrustedChain: Array<X509Certificate>?) { synced = false }
            })

        init { session.start() }

        override fun onMessageLogged(message: IMessage) { messages.add(message) }
    }
}
