/*
 * Main screen after login: checks the saved login, starts and binds MumlaService, shows drawer
 * screens in content_frame and drives the connection to the default server. A connection attempt
 * passes through connectToServer (runtime permissions), then connect (microphone, already
 * connected, Tor, backend online check through Repository.updateUserConnection) and ends in
 * Repository.connectToServerTask. Once onServiceConnected has bound the service, the HumlaObserver
 * mObserver is registered and turns service events into the connection notice, the push-to-talk
 * bar, the SOS banner and one-to-one call dialogs. The fields mService, errorTimes and isBusy, and
 * the coroutine jobs, are shared by these paths; network loss and onDestroy cancel the jobs.
 * Permission results re-enter connectToServer, so most entry points end in the same connect path.
 */
package com.synolor.arke.app.ui.activity

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.RECORD_AUDIO
import android.app.AppOpsManager
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PorterDuff
import android.location.LocationManager
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PersistableBundle
import android.os.Process
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentFactory
import androidx.fragment.app.FragmentTransaction
import androidx.preference.PreferenceManager

import com.synolor.arke.R
import com.synolor.arke.Settings
import com.synolor.arke.app.adapter.DrawerAdapter
import com.synolor.arke.app.bean.UpdateOnline
import com.synolor.arke.app.network.Repository
import com.synolor.arke.app.network.data
import com.synolor.arke.app.network.errorPrint
import com.synolor.arke.app.network.isOK
import com.synolor.arke.app.ui.custom.CallDialog
import com.synolor.arke.app.ui.custom.One2OneDialog
import com.synolor.arke.app.ui.fragment.AboutUsFragment
import com.synolor.arke.app.ui.fragment.ChannelListFragment
import com.synolor.arke.app.ui.fragment.CurrentChannelFragment
import com.synolor.arke.app.ui.fragment.Osm4SosFragment
import com.synolor.arke.app.ui.fragment.OsmFragment
import com.synolor.arke.app.ui.fragment.UserListFragment
import com.synolor.arke.app.utils.IFragment
import com.synolor.arke.app.utils.LauUtil
import com.synolor.arke.app.utils.LoadingDialog
import com.synolor.arke.app.utils.PrefsManager
import com.synolor.arke.app.utils._e
import com.synolor.arke.app.utils.hide
import com.synolor.arke.app.utils.isInForeground
import com.synolor.arke.app.utils.isPermissionsGranted
import com.synolor.arke.app.utils.realName
import com.synolor.arke.app.utils.show
import com.synolor.arke.app.utils.toast
import com.synolor.arke.app.utils.toggle
import com.synolor.arke.app.utils.userConfig
import com.synolor.arke.app.utils.userListConfig
import com.synolor.arke.channel.ChatTargetProvider
import com.synolor.arke.databinding.ActivityMainBinding
import com.synolor.arke.db.DatabaseProvider
import com.synolor.arke.db.MumlaDatabase
import com.synolor.arke.db.MumlaSQLiteDatabase
import com.synolor.arke.preference.MumlaCertificateGenerateTask
import com.synolor.arke.preference.Preferences
import com.synolor.arke.receiver.AlarmReceiver
import com.synolor.arke.receiver.KeyReceiver
import com.synolor.arke.servers.ServerEditFragment
import com.synolor.arke.service.IMumlaService
import com.synolor.arke.service.MumlaService
import com.synolor.arke.util.HumlaServiceFragment
import com.synolor.arke.util.HumlaServiceProvider
import com.synolor.arke.util.MumlaTrustStore

import info.guardianproject.netcipher.proxy.OrbotHelper

import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.spongycastle.util.encoders.Hex

import se.lublin.humla.HumlaService
import se.lublin.humla.IHumlaService
import se.lublin.humla.model.Channel
import se.lublin.humla.model.IChannel
import se.lublin.humla.model.IMessage
import se.lublin.humla.model.IUser
import se.lublin.humla.model.Server
import se.lublin.humla.protobuf.Mumble
import se.lublin.humla.util.HumlaException
import se.lublin.humla.util.HumlaObserver

/**
 * Fragments reach the service, the database, the chat target and the drawer data through the
 * interfaces listed here. Fragments added through addServiceFragment are told by setServiceBound
 * when the service binding comes or goes.
 */
class MumlaActivity : AppCompatActivity(), AdapterView.OnItemClickListener,
    HumlaServiceProvider, DatabaseProvider, SharedPreferences.OnSharedPreferenceChangeListener,
    DrawerAdapter.DrawerDataProvider, ServerEditFragment.ServerEditListener, ChatTargetProvider, IFragment {

    /**
     * Built once by runGps on first need and then reused, so each later runGps call without
     * location permission shows a new dialog from the same builder.
     */
    var gpsDialog:  AlertDialog.Builder? = null

    /**
     * Assigned as the first statement of onCreate; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var mSettings : Settings
    private var mDrawerToggle: ActionBarDrawerToggle? = null
    private val mHandler = Handler(Looper.getMainLooper())
    private var mDatabase: MumlaDatabase? = null
    private var mErrorDialog: AlertDialog? = null
    private var mConnectingDialog: ProgressDialog? = null
    /**
     * Created in the CONNECTING branch of updateConnectionState only while still null, then
     * reused; updateConnectionState and onPause dismiss it.
     */
    private var loadingDialog: LoadingDialog? = null
    /**
     * One builder shared by userInUse and overRetryTimes; each of them sets cancelable, title,
     * message and button again before show, so the last caller's texts win.
     */
    private var errorDialog:  AlertDialog.Builder? = null

    /**
     * Counts failed online checks and lost connections. CONNECTED and logout reset it to 0. While
     * it is above 0, the CONNECTING notice reads as reconnecting instead of connecting.
     */
    internal var errorTimes = 0
    private val maxErrorTimes = Int.MAX_VALUE
    private val TAG = MumlaActivity::class.java.name

    /**
     * Server kept while the microphone permission request is pending; onRequestPermissionsResult
     * connects to it after a grant, and each connect call clears it first.
     */
    private var mServerPendingPerm: Server? = null

    /**
     * The one-to-one call dialog; startOne2OneChatting dismisses the previous one before replacing
     * it, and the talkButton methods restyle it to match the PTT state.
     */
    private var one2OneDialog: One2OneDialog? = null

    /**
     * connect returns early while this is true, before starting a backend online check.
     */
    @Volatile
    var isRequesting = false
    /**
     * True while a one-to-one call is being answered or held. An incoming call on the auto-answer
     * path is answered with a BUSY text message while it is set; END messages, the dialog's stop
     * button and a caller who cannot be reached reset it.
     */
    @Volatile
    var isBusy = false

    /**
     * Current flash cycle of the SOS bar; see repeatSosAnim.
     */
    private var sosAnimJob: Job? = null
    private var errMsgJob: Job? = null
    /**
     * Pending coroutine that runs connect; connectToServer cancels it before launching a new one,
     * so of two calls made before the first job starts, only the later one runs.
     */
    var beforeChkJob: Job? = null

    /**
     * Set only when bindService returned true, so doUnbindService calls unbindService only for a
     * live binding; unbindService on a connection that is not bound throws
     * IllegalArgumentException.
     */
    private var shouldUnbind: Boolean = false

    /**
     * Set first in onDestroy; connectToServer and connect return at once afterwards, so delayed
     * retries and permission callbacks start no connection for a destroyed activity.
     */
    @Volatile
    var isDestory = false
    private lateinit var toolbar: Toolbar

    internal var mDrawerAdapter: DrawerAdapter? = null

    private lateinit var binding: ActivityMainBinding

    /**
     * Drawer ids whose screens show the push-to-talk bar; loadDrawerFragment checks this list.
     * showTalkViewTagList holds the matching fragment class names for onResume, so both lists must
     * change together.
     */
    val showTalkViewList = listOf(
        DRAWER_CHANNEL_LIST, DRAWER_MAP, DRAWER_SOS_MAP,
        DRAWER_USER_LIST
    )
    /**
     * Class names double as fragment tags because loadDrawerFragment uses the class name when no
     * tag is given; onResume matches the restored fragment's tag against this list.
     */
    val showTalkViewTagList = listOf(
        ChannelListFragment::class.java.name,
        OsmFragment::class.java.name,
        Osm4SosFragment::class.java.name,
        UserListFragment::class.java.name
    )

    companion object {
        // Request code for location permission from runGps; openGps also uses it as the request
        // code for the location settings screen.
        const val PERMISSIONS_GPS = 2
        const val PERMISSIONS_OPEN_MAP = 3
        const val PERMISSIONS_REQUEST_RECORD_AUDIO = 1
        // Intent extra holding a drawer id; when present on a fresh start, onCreate opens that
        // screen and does not start a connection itself.
        const val EXTRA_DRAWER_FRAGMENT = "drawer_fragment"

        // Drawer item ids handled by loadDrawerFragment()
        private const val DRAWER_SETTINGS = 10
        // These values must equal the item ids DrawerAdapter reports, since onItemClick passes the
        // clicked item's id straight to loadDrawerFragment.
        private const val DRAWER_CHANNEL_LIST = 11
        private const val DRAWER_CURRENT_CHANNEL = 12
        private const val DRAWER_LOGOUT = 13
        private const val DRAWER_ABOUT = 14
        private const val DRAWER_MAP = 15
        private const val DRAWER_SOS_MAP = 16
        private const val DRAWER_USER_LIST = 17
    }

    private val mChatTargetListeners = mutableListOf<ChatTargetProvider.OnChatTargetSelectedListener>()
    /**
     * Stays null until setChatTarget runs; getChatTarget throws before then.
     */
    private var mChatTarget: ChatTargetProvider.ChatTarget? = null

    /**
     * The order matters: settings first, then the layout, then the login check, so a missing login
     * exits before the database, the service or any receiver is set up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        mSettings = Settings.getInstance(this)
        super.onCreate(savedInstanceState)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // finish() inside onCreate leads straight to onDestroy, which then runs with mService and
        // mDatabase null and no receiver registered; its null checks and the try around
        // unregisterReceiver handle this.
        if (!PrefsManager(this).isLogin()) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        _e { "onCreate" }

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        updateDrawerHeader()
        errorDialog = AlertDialog.Builder(this)

        setStayAwake(mSettings.shouldStayAwake())

        // From here on onSharedPreferenceChanged reacts to the theme, stay_awake and handset_mode
        // keys; onDestroy removes the listener.
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        prefs.registerOnSharedPreferenceChangeListener(this)
        // Open the database connection
        mDatabase = MumlaSQLiteDatabase(this)
        // Opened here and closed in onDestroy; fragments receive the same instance through
        // getDatabase, and connect hands it to Repository.connectToServerTask.
        mDatabase!!.open()

        // The SOS bar acts as a hardware SOS key: press sends the down broadcast, release or
        // cancel sends the up broadcast. Returning true for ACTION_DOWN is what lets the following
        // UP or CANCEL event reach this listener.
        binding.sosLayout.setOnTouchListener { _, event ->
            // SOS key messages: "com.runbo.sos.key.down" / "com.runbo.sos.key.up"
            if (event.action == MotionEvent.ACTION_DOWN) {
                sendBroadcast(Intent("com.runbo.sos.key.down"))
            } else if(event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                sendBroadcast(Intent("com.runbo.sos.key.up"))
            }
            true
        }
        // A tap on the banner naming SOS senders opens or refreshes the SOS map.
        binding.sosTips.setOnClickListener {
            loadSosMapView()
        }
        // drawer
        binding.leftDrawer.onItemClickListener = this
        mDrawerAdapter = DrawerAdapter(this, this)
        binding.leftDrawer.adapter = mDrawerAdapter

        val drawerLayout = binding.drawerLayout
        // While open, the drawer is locked open so a swipe cannot close it; on close it is
        // unlocked only if it is no longer open. repeatSosAnim and stopSosAnim also change the
        // lock mode.
        mDrawerToggle = object : ActionBarDrawerToggle(this, drawerLayout, R.string.empty, R.string.empty){
            override fun onDrawerClosed(view: View) {
                if(!drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
                }
                super.onDrawerClosed(view)
            }

            override fun onDrawerOpened(drawerView: View) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN)
                super.onDrawerOpened(drawerView)
            }
        }
        binding.drawerLayout.setDrawerListener(mDrawerToggle)

        // ActionBar
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        // Start the service.
        val serviceIntent = Intent(this, MumlaService::class.java)
        // Starting the service, and not only binding to it, keeps it running after the activity
        // unbinds, until afterLogout calls stopService. From Android O a started background
        // service must be a foreground service, and the service must then call startForeground
        // soon or the system stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent)
        } else {
            startService(serviceIntent)
        }
        // Stays hidden until loadDrawerFragment opens a screen listed in showTalkViewList.
        binding.pushToTalkView.hide()

        // Runs only on a fresh start. After recreate(), for example on a theme change, the system
        // restores the fragment stack and no new connection is started; only the network receiver
        // is registered again.
        if (savedInstanceState == null) {
            // A requested screen is opened without calling connectToServer; the network receiver
            // registered next can still start a connection.
            if (intent != null && intent.hasExtra(EXTRA_DRAWER_FRAGMENT)) {
                loadDrawerFragment(intent.getIntExtra(EXTRA_DRAWER_FRAGMENT, DRAWER_CURRENT_CHANNEL))
                runNetworkChangeListener()
            } else {
                loadDrawerFragment(DRAWER_CURRENT_CHANNEL)
                // Only this fresh-start path without an extra connects right away, to the default
                // server stored in PrefsManager.
                connectToServer(PrefsManager(this).getDefaultServer(), "first connect", true)
                runNetworkChangeListener()
            }
        } else {
            runNetworkChangeListener()
        }

        // Handset mode sends the volume keys to the call stream, otherwise to the media stream;
        // onSharedPreferenceChanged repeats the same choice when the setting changes.
        volumeControlStream = if (mSettings.isHandsetMode()) AudioManager.STREAM_VOICE_CALL else AudioManager.STREAM_MUSIC

        if (mSettings.isFirstRun()) {
            showSetupWizard()
        }

        // click ptt
        binding.pushToTalkView.setOnTouchListener { _, event ->
            when (event.action) {
                // The on-screen button sends the same down and up broadcasts as onKeyDown and
                // onKeyUp, using the first action of KeyReceiver.pttDowns and pttUps, so every PTT
                // source goes through one receiver path.
                MotionEvent.ACTION_DOWN -> {
                    sendBroadcast(Intent(KeyReceiver.pttDowns[0]))
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    sendBroadcast(Intent(KeyReceiver.pttUps[0]))
                }
            }
            true
        }

        // Asked on every onCreate while overlay permission is missing. Below Android M
        // checkOverlayPermission returns true, so requestOverlayPermission, which needs M, is
        // never reached there.
        if (!checkOverlayPermission()) AlertDialog.Builder(this)
            .setTitle(getString(R.string.display_over_other_apps))
            .setMessage(getString(R.string.display_over_other_apps_prompt, getString(R.string.app_name)))
            .setPositiveButton(getString(R.string.confirm)) { dialog, _ ->
                dialog.dismiss(); requestOverlayPermission()
            }
            .setNegativeButton(getString(R.string.cancel)) { dialog, _ -> dialog.dismiss() }
            .create().show()
    }

    /**
     * Throws if called before onCreate has set the toolbar, including when onCreate returned early
     * for a missing login.
     */
    fun getToolBar(): Toolbar {
        return toolbar
    }

    private fun debug() {
        CoroutineScope(Dispatchers.Main).launch {
            _e { "debug" }
        }
    }

    /**
     * With isShow true the message stays visible. With false it is shown for 2000 ms and then
     * hidden, as for the green connected notice. A new message cancels a pending hide.
     */
    internal fun showErrorMsg(text: String, textColor: Int = Color.WHITE, isShow: Boolean = true) {
        val errMsg = binding.errMsg
        // Without this cancel, a 2000 ms hide started by an earlier green notice would blank a
        // newer error message.
        errMsgJob?.cancel()
        if (isShow) errMsg.show()
        else errMsgJob = CoroutineScope(Dispatchers.Main).launch {
            // Show the message briefly, then hide it
            errMsg.show()
            delay(2000)
            errMsg.hide()
        }
        errMsg.text = text
        errMsg.setTextColor(textColor)
    }

    /**
     * Network up: reconnects to the default server only when the service is bound and neither
     * connected nor reconnecting, so the service's own reconnect is not doubled. Network down:
     * cancels the online check and connect jobs, stops service reconnects and disconnects, leaving
     * the next network-up broadcast to connect again.
     */
    private val networkReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val isNetworkAvailable = LauUtil.isNetworkAvailable(context)
            if (isNetworkAvailable) {
                // Copied into a local value because mService is a mutable property and cannot be
                // smart cast.
                val service = mService
                if (service != null && !service.isConnected && !service.isReconnecting) {
                    val server = PrefsManager(this@MumlaActivity).getDefaultServer()
                    if (server != null) CoroutineScope(Dispatchers.Main).launch {
                        connectToServer(server, "network available")
                    }
                }
            } else {
                checkingJob?.cancel()
                connectingJob?.cancel()
                mService?.cancelReconnect()
                mService?.disconnect()
            }
        }
    }
    /**
     * Backend online check launched by connect; it is replaced on each attempt and cancelled on
     * network loss and in onDestroy.
     */
    private var checkingJob: Job? = null
    /**
     * Job returned by Repository.connectToServerTask; the online check cancels the previous one
     * before storing a new one.
     */
    private var connectingJob: Job? = null

    /**
     * CONNECTIVITY_CHANGE is an implicit broadcast. Apps targeting Android N or later receive it
     * only through a receiver registered at runtime like this one, not through the manifest.
     * onDestroy unregisters it.
     */
    private fun runNetworkChangeListener() {
        val filter = IntentFilter()
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
        registerReceiver(networkReceiver, filter)
    }

    /**
     * Repeats the online update every 60000 ms, one minute; updateConnectionState calls it on each
     * CONNECTED state.
     */
    private fun startUpdateConnectionService(){
        AlarmReceiver.repeatOnline(this, 60000L)
    }

    /**
     * Matches the toolbar drawer indicator to the drawer state after any restore.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        mDrawerToggle!!.syncState()
    }

    override fun onResume() {
        super.onResume()
        // After recreate() the fragment manager restores the screen without going through
        // loadDrawerFragment, so the PTT bar is set here from the restored fragment's tag.
        val fragment = supportFragmentManager.findFragmentById(R.id.content_frame)
        if (fragment != null && fragment.tag != null) {
            binding.pushToTalkView.toggle(showTalkViewTagList.contains(fragment.tag!!))
        }
        // Binding runs on every resume; onServiceConnected then registers mObserver and reports
        // the current connection state.
        doBindService()
    }

    /**
     * Open dialogs are dismissed when the activity leaves the foreground.
     */
    override fun onPause() {
        super.onPause()
        if (mErrorDialog != null) {
            mErrorDialog!!.dismiss()
        }
        if (mConnectingDialog != null) {
            mConnectingDialog!!.dismiss()
        }
        if (loadingDialog != null) {
            loadingDialog!!.dismiss()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Set before the jobs are cancelled so that connect calls already queued on the main
        // thread return at once.
        isDestory = true
        beforeChkJob?.cancel()
        checkingJob?.cancel()
        connectingJob?.cancel()

        PreferenceManager.getDefaultSharedPreferences(this)
            .unregisterOnSharedPreferenceChangeListener(this)

        // Fragments are told the service is gone and the observer is removed before unbinding, so
        // no later service callback reaches this activity's views.
        val service = mService
        if (service != null) {
            for (fragment in mServiceFragments) {
                fragment.setServiceBound(false)
            }
            service.unregisterObserver(mObserver)
        }

        doUnbindService()
        mDatabase?.close()

        // Wrapped in try because the receiver is not registered when onCreate returned early for a
        // missing login, and unregisterReceiver then throws.
        try { unregisterReceiver(networkReceiver) } catch (e: Exception) { e.printStackTrace() }
    }

    private val mConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // The cast to MumlaBinder works only for the in-process binder that MumlaService
            // returns.
            mService = (service as MumlaService.MumlaBinder).service

            val boundService = mService
            if (boundService != null) {
                // Restarts location updates, or asks for location permission, each time the
                // service binds.
                runGps()

                // A running own SOS restarts the flashing bar; otherwise an SOS from another user
                // opens the SOS map.
                if(boundService.isSelfSosStart) repeatSosAnim()
                else if (boundService.isOtherSosStart) loadSosMapView()

                // Service notifications stay suppressed while this activity is bound.
                boundService.setSuppressNotifications(true)
                boundService.registerObserver(mObserver)
                boundService.clearChatNotifications()
                mDrawerAdapter?.notifyDataSetChanged()
                for (fragment in mServiceFragments) {
                    fragment.setServiceBound(true)
                }
            }
            // Brings the notice and PTT bar up to date with a state the service may have reached
            // while nothing was bound.
            updateConnectionState(getService())
        }

        // Called when the service connection is lost, for example when its process dies; the
        // observer is not unregistered here.
        override fun onServiceDisconnected(name: ComponentName) {
            mService = null
        }
    }

    private fun doBindService() {
        // BIND_ADJUST_WITH_ACTIVITY lets the system raise or lower the service's importance as
        // this activity becomes visible or hidden.
        if(bindService(Intent(this, MumlaService::class.java), mConnection, Context.BIND_ADJUST_WITH_ACTIVITY)) {
            shouldUnbind = true
        }
    }

    private fun doUnbindService() {
        if (shouldUnbind) {
            unbindService(mConnection)
            shouldUnbind = false
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Tint menu items for this fragment
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            if (item.icon != null) {
                // mutate() gives this item its own drawable, so the color filter does not change
                // other users of the same icon resource.
                val originalIcon = item.icon!!.mutate()
                originalIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY)
            }
        }

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.mumla, menu)
        return true
    }

    /**
     * Every menu item goes to the drawer toggle, which returns true only for the home button it
     * handles.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return mDrawerToggle!!.onOptionsItemSelected(item)
    }

    /**
     * Clears the login flag and the list of received SOS users, then unlocks the drawer in case an
     * SOS had locked it.
     */
    private fun logout() {
        errorTimes = 0
        val service = getService()
        val prefs = PrefsManager(this)
        prefs.setIsLogin(false)
        // reset the status
        prefs.clearSosReceivedUsers()
        binding.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)

        // The return inside let leaves logout itself, so when the service is not connected none of
        // these four calls happen.
        service?.let { service ->
            if(!service.isConnected()) return
            service.cancelReconnect()
            service.disconnect()
            service.setSuppressNotifications(true)
            service.hideTalkNotification()
        }
    }

    private fun afterLogout() {
        // The service is unbound before stopService because a started service that still has a
        // binding keeps running after stopService.
        doUnbindService()
        stopService(Intent(this, MumlaService::class.java))
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        mDrawerToggle!!.onConfigurationChanged(newConfig)
    }

    /**
     * The PTT key is consumed only while the service is bound; otherwise the key takes its normal
     * path. Holding a key repeats onKeyDown, and each repeat sends another down broadcast.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (mService != null) {
            if (keyCode == mSettings.getPushToTalkKey()) {
                sendBroadcast(Intent(KeyReceiver.pttDowns[0]))
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * A long press sends one more down broadcast for the same key.
     */
    override fun onKeyLongPress(keyCode: Int, event: KeyEvent?): Boolean {
        if (mService != null) {
            if (keyCode == mSettings.getPushToTalkKey()) {
                sendBroadcast(Intent(KeyReceiver.pttDowns[0]))
                return true
            }
        }
        return super.onKeyLongPress(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (mService != null) {
            if (keyCode == mSettings.getPushToTalkKey()) {
                sendBroadcast(Intent(KeyReceiver.pttUps[0]))
                return true
            }
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Example: with a stack of two entries and the map showing, Back loads the current channel,
     * which pops both entries and pushes one, leaving one entry. With a single entry, Back goes to
     * the home screen instead of finishing, so the activity and its connection stay alive.
     */
    override fun onBackPressed() {
        val fragmentManager = supportFragmentManager
        val backStackEntryCount = fragmentManager.backStackEntryCount
        Log.i(TAG, "onBackPressed: $backStackEntryCount")

        // With two or more entries, Back first returns to the current channel screen; only when
        // that screen is already showing does the default handling pop the stack.
        if (backStackEntryCount >= 2) {
            val fragment = fragmentManager.findFragmentById(R.id.content_frame)
            if (fragment !is CurrentChannelFragment) {
                loadDrawerFragment(DRAWER_CURRENT_CHANNEL)
            } else {
                super.onBackPressed()
            }

            if (binding.drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                mHandler.post {
                    binding.drawerLayout.closeDrawers()
                }
            }
        } else if (backStackEntryCount == 1) {
            // With one entry, an open drawer is closed first; the next Back then goes home.
            if (binding.drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                mHandler.post {
                    binding.drawerLayout.closeDrawers()
                }
            } else {
                val homeIntent = Intent(Intent.ACTION_MAIN)
                homeIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                homeIntent.addCategory(Intent.CATEGORY_HOME)
                startActivity(homeIntent)
            }
        } else {
            super.onBackPressed()
        }
    }

    /**
     * The adapter item id is the drawer id; closing is posted so it runs after the click is
     * handled.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        mHandler.post {
            binding.drawerLayout.closeDrawers()
        }
        loadDrawerFragment(id.toInt())
    }

    /**
     * Fragments add and remove themselves through addServiceFragment and removeServiceFragment;
     * onServiceConnected and onDestroy call setServiceBound on each one.
     */
    private val mServiceFragments = ArrayList<HumlaServiceFragment>()

    /**
     * Returns at once when a client certificate is already in use.
     */
    private fun showSetupWizard() {
        if (mSettings.isUsingCertificate()) return

        val alertBuilder = AlertDialog.Builder(this)
        alertBuilder.setTitle(R.string.first_run_generate_certificate_title)
        val msg = getString(R.string.first_run_generate_certificate)
        // The first-run flag is cleared right after the task starts, without waiting for the task
        // to finish.
        MumlaCertificateGenerateTask(this).execute()
        mSettings.setFirstRun(false)
    }

    /**
     * Central navigation: opens the screen for a drawer id in content_frame, with the fragment
     * class name as the default tag and back stack name. Settings opens the Preferences activity,
     * logout leaves for the login screen, and any unknown id returns without a change.
     */
    private fun loadDrawerFragment(fragmentId: Int, args: Bundle = Bundle(), tag: String = "") {
        val pushToTalkView = binding.pushToTalkView
        // Visibility is set before the id is handled, so ids that return early (settings, logout,
        // map without permission) still hide or show the bar.
        pushToTalkView.toggle(showTalkViewList.contains(fragmentId))

        var tag_ = tag
        // Popping every entry before pushing leaves the current channel as the only back stack
        // entry; onBackPressed relies on that single entry to send Back to the home screen.
        if (fragmentId == DRAWER_CURRENT_CHANNEL) {
            // Home => Clear fragment stack
            val fragmentManager = supportFragmentManager
            val backStackEntryCount = fragmentManager.backStackEntryCount
            for (i in 0 until backStackEntryCount) {
                fragmentManager.popBackStack()
            }
        } else if (fragmentId == DRAWER_MAP) {
            // Without location permission the map is not opened; chkOpenMapPermission sends the
            // request, and onRequestPermissionsResult opens the map after a grant.
            if (!chkOpenMapPermission()) return
            runGps()
        }

        val fragmentClass: Class<*> = when (fragmentId) {
            DRAWER_SETTINGS -> {
                mHandler.post {
                    val intent = Intent(this@MumlaActivity, Preferences::class.java)
                    startActivity(intent)
                }
                return
            }
            DRAWER_CHANNEL_LIST -> ChannelListFragment::class.java
            DRAWER_CURRENT_CHANNEL -> CurrentChannelFragment::class.java
            DRAWER_LOGOUT -> {
                logout()
                afterLogout()
                return
            }
            DRAWER_ABOUT -> AboutUsFragment::class.java
            DRAWER_MAP -> OsmFragment::class.java
            DRAWER_SOS_MAP -> Osm4SosFragment::class.java
            DRAWER_USER_LIST -> UserListFragment::class.java

            else -> return
        }

        // Each fragment class needs a public constructor without arguments for this reflective
        // creation.
        val fragment = FragmentFactory.loadFragmentClass(classLoader, fragmentClass.name)
            .getConstructor().newInstance()
        fragment.arguments = args

        if (tag_.isEmpty()) tag_ = fragmentClass.name
        // commitAllowingStateLoss lets service callbacks switch screens after the state is saved;
        // such a change can be lost if the activity is later restored.
        supportFragmentManager.beginTransaction().replace(R.id.content_frame, fragment, tag_)
            .addToBackStack(tag_).setTransition(
                FragmentTransaction.TRANSIT_FRAGMENT_FADE
            ).commitAllowingStateLoss()

        // The SOS map has its own title string; every other id takes the title of the drawer item
        // with the same id.
        if (fragmentId == DRAWER_CURRENT_CHANNEL) {
            title = getString(R.string.current_channel, "")
        } else if (fragmentId == DRAWER_SOS_MAP) {
            title = getString(R.string.map_4_sos)
        } else {
            title = mDrawerAdapter!!.getItemWithId(fragmentId).title
        }
    }

    /**
     * Synchronized entry point for connections. It records the server, asks for microphone and
     * both location permissions when any of them is missing, and otherwise runs connect on the
     * main thread. The from argument is only a label that connect writes to the log.
     */
    @Synchronized
    fun connectToServer(server: Server?, from: String = "1", isFirst: Boolean = false) {
        if (isDestory) return

        // Kept so the permission result callback can retry the same server after the user answers.
        connectingServer = server

        if (!isPermissionsGranted(this, *permissions)) {
            getPermissions.launch(permissions)
            return
        }

        // Only the latest queued request survives: a connect job that has not yet run is
        // cancelled.
        beforeChkJob?.cancel()
        beforeChkJob = CoroutineScope(Dispatchers.Main).launch {
            connect(server, from)
        }
    }

    var connectingServer: Server? = null
    private val deniedPermissions = mutableListOf<String>()
    /**
     * All three must be granted before connectToServer proceeds past the permission check.
     */
    private val permissions = arrayOf(RECORD_AUDIO, ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION)
    /**
     * Registered while the activity is being constructed, as the Activity Result API requires
     * registration before the activity is started.
     */
    private val getPermissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
        deniedPermissions.clear()
        // The denied list is rebuilt on every result; one denied permission is enough to skip both
        // runGps and the retry.
        permissions.filter { !it.value }.forEach { deniedPermissions.add(it.key) }
        if (deniedPermissions.isEmpty()) {
            runGps()
            connectToServer(connectingServer, "", true)
        }
    }

    /**
     * Order of checks: microphone permission, an existing connection, Tor readiness, then the
     * guard on errorTimes and isRequesting. Only then does the backend online check run, and its
     * result decides between connecting, logging out or retrying.
     */
    fun connect(server: Server?, from: String = "1") {
        Log.e(TAG, "connect: from = $from")
        if (isDestory) return

        mServerPendingPerm = null

        // Without the microphone the connection is not attempted; the dialog's confirm button
        // sends the request and stores the server for onRequestPermissionsResult.
        if (!isPermissionsGranted(this@MumlaActivity, RECORD_AUDIO)) {
            val builder = AlertDialog.Builder(this@MumlaActivity)
            builder.setMessage("本程式需要授予麥克風權限才能正常使用")
            builder.setPositiveButton("確定") { dialog, _ ->
                ActivityCompat.requestPermissions(this@MumlaActivity, arrayOf(RECORD_AUDIO), PERMISSIONS_REQUEST_RECORD_AUDIO)
                mServerPendingPerm = server
                dialog.dismiss()
            }
            builder.setNegativeButton("取消") { dialog, _ ->
                dialog.dismiss()
                toast(getString(R.string.grant_perm_microphone))
            }
            builder.show()
            return
        }

        val service = mService
        if (null != service && service.isConnected()) {
            updateDrawerHeader()
            val builder = AlertDialog.Builder(this@MumlaActivity)
            builder.setMessage(R.string.reconnect_dialog_message)
            // To switch servers while connected, a one-shot observer waits for the disconnect,
            // connects to the new server and then unregisters itself.
            builder.setPositiveButton(R.string.connect) { _, _ ->
                service.registerObserver(object : HumlaObserver() {
                    override fun onDisconnected(e: HumlaException?) {
                        connect(server)
                        service.unregisterObserver(this)
                    }
                })
                service.disconnect()
            }
            builder.setNegativeButton(android.R.string.cancel, null)
            builder.show()
            return
        }

        // With Tor enabled, Orbot must be installed and its SOCKS port must accept a connection;
        // either failure shows a message and stops this attempt without retrying.
        if (mSettings.isTorEnabled()) {
            if(!OrbotHelper.isOrbotInstalled(this@MumlaActivity)) {
                // Tor is turned off in the settings here, so the next attempt connects without it.
                mSettings.disableTor()

                val builder = AlertDialog.Builder(this@MumlaActivity)
                builder.setMessage(R.string.orbot_not_installed)
                builder.setPositiveButton(android.R.string.ok, null)
                builder.show()
                return
            }

            // isPortOpen blocks this main-thread call until the probe finishes, which takes at
            // most about the 2000 ms timeout.
            if (!isPortOpen("localhost", OrbotHelper.DEFAULT_PROXY_SOCKS_PORT, 2000)) {
                val builder = AlertDialog.Builder(this@MumlaActivity)
                builder.setMessage(getString(R.string.orbot_tor_failed, OrbotHelper.DEFAULT_PROXY_SOCKS_PORT))
                builder.setPositiveButton (android.R.string.ok, null)
                builder.show()
                return
            }
        }

        if (errorTimes >= maxErrorTimes || isRequesting) {
            return
        }

        // The flag goes back to false right after the launch below returns, not when the online
        // check finishes.
        isRequesting = true

        checkingJob?.cancel()
        checkingJob = CoroutineScope(Dispatchers.Main).launch {
            // Runs on the main dispatcher; the backend answer decides what happens next through
            // its rc and flag fields.
            val result = Repository.updateUserConnection(PrefsManager(this@MumlaActivity).uuid)
            if (result.isOK()) {
                val online: UpdateOnline = result.data()
                _e { "updateUserConnection: $online" }
                // rc 0 lets the connection go ahead; in that case a flag of -3 also posts a
                // warning notification first.
                if (online.rc == 0) {
                    if (online.flag == -3) {
                        LauUtil.sendNotification(
                            this@MumlaActivity,
                            getString(R.string.server_verify_expired_notify),
                            getString(R.string.server_verify_expired_soon_msg),
                            997
                        )
                    }
                    // Any user configuration, display name or configuration list in the answer is
                    // applied before the connection task starts.
                    online.conf?.let { userConfig(it) }
                    online.u_data?.let { PrefsManager(this@MumlaActivity).setDisplayName(it.display_name) }
                    online.conf_list?.let { userListConfig(it) }
                    connectingJob?.cancel()
                    connectingJob = Repository.connectToServerTask(this@MumlaActivity, mDatabase, server)
                } else if (online.rc == 108) {
                    LauUtil.sendNotification(
                        this@MumlaActivity,
                        getString(R.string.server_verify_expired_notify),
                        getString(R.string.production_expired_msg),
                        997
                    )
                    logout()
                    afterLogout()
                } else if (online.rc == 111) {
                    LauUtil.sendNotification(
                        this@MumlaActivity,
                        getString(R.string.server_verify_expired_notify),
                        getString(R.string.server_verify_expired_msg),
                        997
                    )
                    logout()
                    afterLogout()
                } else {
                    // Any other rc counts as an error and is handled as a user-in-use refusal,
                    // which also logs out.
                    errorTimes++
                    userInUse()
                }
            } else {
                result.errorPrint()
                // A failed request counts as an error; when the network is up, connect runs again
                // after 3000 ms with the same server. Without network the networkReceiver starts
                // the next attempt.
                errorTimes++
                if (LauUtil.isNetworkAvailable(this@MumlaActivity)) CoroutineScope(Dispatchers.Main).launch {
                    // Retry after a short pause
                    delay(3000)
                    connect(server, "retry")
                }
            }
        }

        isRequesting = false
    }

    private fun isPortOpen(host: String, port: Int, timeout: Int): Boolean {
        // any exception is caught below and the function just returns false
        val isOpen = AtomicBoolean(false)
        return try {
            // The socket runs on its own thread because network I/O on the main thread throws
            // NetworkOnMainThreadException; join still makes the caller wait for the result.
            val probeThread = Thread {
                try {
                    val sock = Socket()
                    sock.connect(InetSocketAddress(host, port), timeout)
                    sock.close()
                    isOpen.set(true)
                } catch (e: Exception) {
                    Log.d(TAG, "isPortOpen() run()$e")
                }
            }
            probeThread.start()
            // After join, isOpen is true only if the connect call finished within the timeout.
            probeThread.join()
            isOpen.get()
        } catch (e: Exception) {
            Log.d(TAG, "isPortOpen() $e")
            false
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is read: the microphone for its own request, fine location for the
        // two location requests. An empty result, as from an interrupted request, counts as
        // denied.
        val permissionGranted: Boolean = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        when (requestCode) {
            PERMISSIONS_REQUEST_RECORD_AUDIO -> {
                if (permissionGranted) {
                    // The microphone request from connect stores the server in mServerPendingPerm;
                    // without a stored server a grant only writes a warning to the log.
                    if (mServerPendingPerm != null) {
                        connectToServer(mServerPendingPerm, "audio permission granted")
                    } else {
                        Log.w(TAG, "No pending server after record audio permission was granted")
                    }
                } else {
                    toast(getString(R.string.grant_perm_microphone))
                }
            }
            PERMISSIONS_GPS -> {
                if (permissionGranted) {
                    toast(getString(R.string.got_gps_permission))
                    runGps()
                } else {
                    toast(getString(R.string.pls_grant_gps))
                }
            }
            PERMISSIONS_OPEN_MAP -> {
                if (permissionGranted) {
                    toast(getString(R.string.got_gps_permission))
                    runGps()
                    loadDrawerFragment(DRAWER_MAP)
                } else {
                    toast(getString(R.string.pls_grant_gps_4_map))
                }
            }
        }
    }

    /**
     * FLAG_KEEP_SCREEN_ON keeps the screen on only while this window is visible.
     */
    private fun setStayAwake(stayAwake: Boolean) {
        if (stayAwake) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    /**
     * Turns the service's connection state into the notice text, dialogs and retry decisions. A
     * null service, for example before binding, changes nothing.
     */
    internal fun updateConnectionState(service: IHumlaService?) {
        if (service == null) {
            return
        }

        // Dialogs are dismissed on every state change, so the branches below start from a clean
        // screen.
        if (loadingDialog != null) loadingDialog!!.dismiss()
        if (mErrorDialog != null) mErrorDialog!!.dismiss()

        Log.e(TAG, "updateConnectionState: " + service.getConnectionState())
        when (service.getConnectionState()) {
            HumlaService.ConnectionState.CONNECTING -> {
                // The notice stays visible until the next state replaces it; errorTimes above 0
                // picks the reconnecting wording.
                showErrorMsg(if (errorTimes > 0) getString(R.string.prompt_reconnecting) else getString(R.string.prompt_connecting), Color.WHITE, true)
                val server = service.getTargetServer()

                // The loading dialog is built once with the target host, plus a Tor suffix when
                // Tor is on; later CONNECTING states reuse it.
                if (loadingDialog == null) loadingDialog = LoadingDialog.Builder(this)
                    .setCancelable(false)
                    .setMessage(getString(R.string.connecting_to_server, server.getHost()) + if (mSettings.isTorEnabled()) " (Tor)" else "")
                    .create()
            }
            HumlaService.ConnectionState.CONNECTED -> {
                // A successful connection resets the error counter, so the next CONNECTING reads
                // as connecting again.
                errorTimes = 0
                if (mConnectingDialog != null) {
                    mConnectingDialog!!.dismiss()
                }
                // Green notice with isShow false, so it hides itself after 2000 ms.
                showErrorMsg(getString(R.string.prompt_connected), Color.GREEN, false)
                startUpdateConnectionService()
                talkButtonNormal()
            }
            // The red notice stays up; errorTimes grows by one for each lost connection.
            HumlaService.ConnectionState.CONNECTION_LOST -> {
                showErrorMsg(getString(R.string.prompt_disconnected), Color.RED, true)

                errorTimes++

                if (mConnectingDialog != null) {
                    mConnectingDialog!!.dismiss()
                }

                // Check if there are any further exceptions and show them
                getService()?.let { service ->
                    val server = service.getTargetServer() ?: return

                    // Changes to a saved server are written back to the database when its
                    // connection is lost.
                    if (server.isSaved()) {
                        mDatabase!!.updateServer(server)
                    }

                    try {
                        val err = service.getConnectionError()
                        if (err != null) uploadException(err.cause)
                        // A server rejection because the user name is already in use logs out. Any
                        // other loss reconnects only when the service is neither reconnecting nor
                        // connected and the network is up, so the service's own reconnect is not
                        // doubled.
                        if (err != null && err.reason == HumlaException.HumlaDisconnectReason.REJECT &&
                            err.reject.type == Mumble.Reject.RejectType.UsernameInUse) {
                            userInUse()
                        } else if (!service.isReconnecting && !service.isConnected &&
                            LauUtil.isNetworkAvailable(this)) {
                            connectToServer(server, "isReconnecting")
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        uploadException(e)
                    }
                }
            }
            else -> { }
        }

        // Check if there are any exceptions and show them
        try {
            // Reached after every state except a lost connection whose target server is null,
            // because the return in the let block leaves the whole method.
            val err = service.getConnectionError()
            // The error is added on a new line under the current notice; for example, a notice and
            // an error message m become the notice text, a line break, then m.
            if (err != null) showErrorMsg(if (binding.errMsg.text.isNotEmpty()) "${binding.errMsg.text}\n${err.message}" else "${err.message}", Color.RED, true)
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * A null throwable is ignored; otherwise the app version and the throwable are sent on the
     * main dispatcher through Repository.uploadException.
     */
    private fun uploadException(e: Throwable?) {
        if (e != null) CoroutineScope(Dispatchers.Main).launch {
            Repository.uploadException(LauUtil.getAppVersionName(this@MumlaActivity), e)
        }
    }

    /**
     * Logs out and stops the connection, then shows a dialog the user cannot cancel; its button
     * marks the error as shown and leaves for the login screen.
     */
    private fun userInUse() {
        logout()
        val service = mService
        if (service != null) {
            service.cancelReconnect()
            service.disconnect()
        }
        val errorDialog = errorDialog
        if (errorDialog == null) {
            return
        }
        errorDialog.setCancelable(false)
        errorDialog.setTitle(getString(R.string.connection_refused))
        errorDialog.setMessage(getString(R.string.user_in_use))
        errorDialog.setPositiveButton(getString(R.string.dialog_confirm)) { _, _ ->
            val service2 = getService()
            if (service2 != null) {
                service2.cancelReconnect()
                service2.markErrorShown()
            }
            afterLogout()
        }
        // When the activity is already finishing the dialog is not shown, so its button path,
        // including afterLogout, does not run.
        if (!this.isFinishing) { errorDialog.show() }
    }

    /**
     * Same flow as userInUse, with a message saying the server cannot be reached.
     */
    private fun overRetryTimes() {
        logout()
        val service = mService
        if (service != null) {
            service.cancelReconnect()
            service.disconnect()
        }
        val errorDialog = errorDialog
        if (errorDialog == null) {
            return
        }
        errorDialog.setCancelable(false)
        errorDialog.setTitle(getString(R.string.connection_refused))
        errorDialog.setMessage(getString(R.string.can_not_link_server))
        errorDialog.setPositiveButton(getString(R.string.dialog_confirm)) { _, _ ->
            val service2 = getService()
            if (service2 != null) {
                service2.cancelReconnect()
                service2.markErrorShown()
            }
            afterLogout()
        }
        if (!this.isFinishing()) { errorDialog.show() }
    }

    //----
    // HumlaServiceProvider
    //----

    internal var mService: IMumlaService? = null

    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected; callers must
     * handle null.
     */
    override fun getService(): IMumlaService? {
        return mService
    }

    //----
    // DatabaseProvider
    //----
    override fun getDatabase(): MumlaDatabase? {
        return mDatabase
    }

    override fun addServiceFragment(fragment: HumlaServiceFragment) {
        mServiceFragments.add(fragment)
    }

    override fun removeServiceFragment(
        fragment: HumlaServiceFragment
    ) {
        mServiceFragments.remove(fragment)
    }

    //----
    // OnSharedPreferenceChangeListener
    //----
    override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
        // These key strings must match the preference keys the settings screen writes. A theme
        // change recreates the activity; onCreate then skips the first connect because
        // savedInstanceState is not null.
        if ("theme" == key) {
            _e { "theme changed" }
            recreate()
        } else if ("stay_awake" == key) {
            setStayAwake(mSettings.shouldStayAwake())
        } else if ("handset_mode" == key) {
            volumeControlStream = if (mSettings.isHandsetMode()) AudioManager.STREAM_VOICE_CALL else AudioManager.STREAM_MUSIC
        }
    }

    //----
    // DrawerDataProvider
    //----
    override fun isConnected(): Boolean {
        if (mService != null && mService!!.isConnected) {
            return true
        }
        return false
    }

    /**
     * Falls back to the host when the saved server name is empty, and returns an empty string when
     * not connected.
     */
    override fun getConnectedServerName(): String {
        if (mService != null && mService!!.isConnected) {
            val targetServer = mService!!.getTargetServer()
            return if (targetServer.getName() == "") targetServer.getHost() else targetServer.getName()
        }
        return ""
    }

    //----
    // ServerEditListener
    //----
    override fun onServerEdited(action: ServerEditFragment.Action, server: Server) {
        // Adding or editing a server stores it and returns to the current channel; a connect
        // request goes through the permission checks in connectToServer.
        when (action) {
            ServerEditFragment.Action.ADD_ACTION -> {
                mDatabase!!.addServer(server)
                loadDrawerFragment(DRAWER_CURRENT_CHANNEL)
            }
            ServerEditFragment.Action.EDIT_ACTION -> {
                mDatabase!!.updateServer(server)
                loadDrawerFragment(DRAWER_CURRENT_CHANNEL)
            }
            ServerEditFragment.Action.CONNECT_ACTION -> connectToServer(server, "edit server")
            else -> { }
        }
    }

    //----
    // Misc
    //----
    private val mObserver: HumlaObserver = object : HumlaObserver() {
        // Incoming call dialogs keyed by the caller's session id; accepting one call dismisses
        // every other entry and answers it with BUSY.
        var callDialogMap = HashMap<Int, CallDialog?>()
        // Session id of the peer that accepted our call; set when a RESOLVE message arrives.
        var currentChatUser: Int = -1

        override fun onConnected() {
            _e { "onConnected" }

            CoroutineScope(Dispatchers.Main).launch {
                loadChannelsOnConnected()
            }
        }

        override fun onConnecting() {
            Log.e(TAG, "onConnecting() ")
            updateConnectionState(this@MumlaActivity.getService())
        }

        // The drawer and the options menu are refreshed because their content depends on
        // isConnected; an open one-to-one dialog is closed with a notice that this device went
        // offline.
        override fun onDisconnected(e: HumlaException?) {
            Log.e(TAG, "onDisconnected: ")
            mDrawerAdapter?.notifyDataSetChanged()
            invalidateOptionsMenu()
            updateConnectionState(this@MumlaActivity.getService())
            one2OneDialog?.let {
                if (it.isShowing) {
                    toast(getString(R.string.one2one_offline_you))
                    it.dismiss()
                }
            }
        }

        // A logout from the service goes through the same steps as choosing logout in the drawer.
        override fun onLogout() {
            super.onLogout()
            logout()
            afterLogout()
        }

        // Maps each PTT status to a look for the bar and the one-to-one dialog; any other status
        // changes nothing.
        override fun onPtt(pttStatus: Int) {
            when (pttStatus) {
                HumlaService.STATUS_PTT_NORMAL -> talkButtonNormal()
                HumlaService.STATUS_PTT_PRESS -> talkButtonPushed()
                HumlaService.STATUS_PTT_LISTEN -> talkButtonListen()
                HumlaService.STATUS_PTT_ERROR -> talkButtonError()
                HumlaService.STATUS_PTT_LISTEN_ONLY_PRESS -> talkButtonListenOnlyPushed()
                HumlaService.STATUS_PTT_BUSY -> talkButtonBusy()
            }
        }

        override fun onSos(isStart: Boolean) {
            if (isStart) {
                repeatSosAnim()
            } else {
                stopSosAnim()
            }
        }

        // The map is opened or refreshed first; the banner then lists the SOS senders stored in
        // PrefsManager and is hidden when the list is empty.
        override fun onSosReceived(who: String, channel: IChannel, isStart: Boolean) {
            loadSosMapView(isStart)

            val prefs = PrefsManager(this@MumlaActivity)
            val sosUsers = prefs.getSosReceivedUsersStrWithoutSuffix()
            if (sosUsers.isNotEmpty()) {
                binding.sosTips.show()
                binding.sosTips.text = getString(R.string.user_sent_sos, sosUsers.toString())
            } else {
                binding.sosTips.hide()
                binding.sosTips.text = ""
            }
        }

        // Shows the server's first certificate with its validity and fingerprints and lets the
        // user trust it for the target host. Nothing happens without a bound service or with an
        // empty chain.
        override fun onTLSHandshakeFailed(chain: Array<X509Certificate>?) {
            val service = this@MumlaActivity.getService() ?: return
            val server = service.getTargetServer()

            if (null == chain || chain.isEmpty()) return

            try {
                val certificate = chain[0]
                val certLayout = layoutInflater.inflate(R.layout.certificate_info, null)
                val fpView = certLayout.findViewById<TextView>(R.id.certificate_info_text)

                try {
                    val md = MessageDigest.getInstance("SHA-1")
                    val md2 = MessageDigest.getInstance("SHA-256")
                    // Hex digest with a colon after every pair; for example, a1b2c3 becomes
                    // a1:b2:c3: here, and the substring below removes the last colon.
                    val digest = String(Hex.encode(md.digest(certificate.encoded))).replace("(..)".toRegex(), "$1:")
                    val digest2 = String(Hex.encode(md2.digest(certificate.encoded))).replace("(..)".toRegex(), "$1:")

                    // If a digest algorithm is missing, the text is left unset but the dialog is
                    // still shown.
                    fpView.text = getString(
                        R.string.certificate_info,
                        certificate.subjectDN.name,
                        certificate.notBefore.toString(),
                        certificate.notAfter.toString(), digest.substring(0, digest.length - 1),
                        digest2.substring(0, digest2.length - 1)
                    )
                } catch (e: NoSuchAlgorithmException) { e.printStackTrace() }

                AlertDialog.Builder(this@MumlaActivity)
                    .setView(certLayout)
                    .setPositiveButton(getString(R.string.confirm)) { dialog, _ ->
                        dialog.dismiss()
                        try {
                            // Add the certificate to the trust store
                            val host = server.getHost()
                            val trustStore = MumlaTrustStore.getTrustStore(this@MumlaActivity)
                            // Never silently replace a certificate already trusted for this host
                            val trusted = trustStore.getCertificate(host)
                            // Certificate equality compares the encoded bytes, so storing the same
                            // certificate again passes this check and only a different certificate
                            // is refused.
                            if (trusted != null && trusted != certificate) {
                                toast(getString(R.string.trust_add_failed))
                                Log.e(TAG, "onTLSHandshakeFailed: 無法添加為信任證書")
                                return@setPositiveButton
                            }
                            trustStore.setCertificateEntry(host, certificate)
                            MumlaTrustStore.saveTrustStore(this@MumlaActivity, trustStore)
                            Log.e(TAG, "onTLSHandshakeFailed: 添加為信任證書")
                            // After a successful save the client reconnects to the same server,
                            // which must now pass the trust check.
                            connectToServer(server, "trust", true)
                        } catch (e: Exception) {
                            toast(getString(R.string.trust_add_failed))
                            Log.e(TAG, "onTLSHandshakeFailed: 無法添加為信任證書")
                            e.printStackTrace()
                        }
                    }
                    .setNegativeButton(getString(R.string.cancel)) { dialog, _ -> dialog.dismiss() }
                    .show()

            } catch (e: CertificateException) {
                e.printStackTrace()
                Log.e(TAG, "onTLSHandshakeFailed: ${e.message}")
            }
        }

        override fun onPermissionDenied(reason: String?) {
            val builder = AlertDialog.Builder(this@MumlaActivity)
            builder.setTitle(R.string.perm_denied)
            // toString() on a null reason shows the text null.
            builder.setMessage(reason.toString())
            builder.show()
        }

        override fun onUserRemoved(user: IUser?, reason: String?, finalChannel: Channel?) {
            if (user == null || mService == null) return

            Log.e(TAG, "onUserRemoved: ${user.name} ${user.channel} ${user.talkState.name} ${user.isRecording} ${user.session}")
            // show dialog when some one end 1on1 session
            if (finalChannel != null && finalChannel.isTemporary && finalChannel.id == mService!!.HumlaSession().getSessionChannel().id) {
                one2OneDialog?.let {
                    if (it.isShowing) {
                        toast(getString(R.string.one2one_offline_now, realName(user.name)))
                        it.dismiss()
                    }
                }
            }
        }

        override fun onUserJoinedChannel(user: IUser?, newChannel: IChannel?, oldChannel: IChannel?) {
            if (user == null) return
            val service = this@MumlaActivity.getService() ?: return

            // Only moves of this client's own session refresh the header and an open map.
            if (user.session != service.HumlaSession().sessionId) return

            updateDrawerHeader()
            val fragment = supportFragmentManager.findFragmentById(R.id.content_frame)
            if (fragment is OsmFragment) fragment.invalidate()
        }

        override fun onUserStateUpdated(user: IUser?) {
            super.onUserStateUpdated(user)
            if (null == user) return
            Log.e(TAG, "onUserStateUpdated: $user")
        }

        // Any talk state update while the service is not connected refreshes the connection state
        // display.
        override fun onUserTalkStateUpdated(user: IUser?) {
            super.onUserTalkStateUpdated(user)
            val service = this@MumlaActivity.getService()
            if (null != service && !service.isConnected) updateConnectionState(service)
        }

        // One-to-one calls run over plain text messages with fixed strings: a call request,
        // RESOLVE on accept, REJECT, BUSY, CANCEL from the caller and END from either side.
        // Messages with any other text are ignored here.
        override fun onMessageLogged(message: IMessage?) {
            if (message == null) return
            val actorName = realName(message.actorName)

            when (message.message) {
                "EGO_APP_ONE_2_ONE" -> {
                    val service = mService
                    // An own active SOS or the auto-answer setting accepts the call without a
                    // dialog; only this path checks isBusy.
                    if (service?.isSelfSosStart == true || mSettings.isAutoAnswer() == true) {
                        Log.e(TAG, "onMessageLogged: isBusy = $isBusy")
                        if (isBusy) {
                            mService?.HumlaSession()?.sendUserTextMessage(message.actor, "EGO_APP_ONE_2_ONE_BUSY")
                            return
                        }
                        isBusy = true
                        LauUtil.stopLoopRing(this@MumlaActivity, R.raw.sos)
                        resolveCalling(message, actorName)
                        return
                    }

                    // Otherwise the call ring loops until one of the dialog buttons or a CANCEL
                    // message stops it.
                    LauUtil.playLoopRing(this@MumlaActivity, R.raw.call)

                    val callDialog = CallDialog.Builder(this@MumlaActivity)
                            .setTitle(getString(R.string.one2one_call_you))
                            .setMessage(getString(R.string.one2one_from, actorName))
                            .showCallStart { dialog: CallDialog? ->
                                dialog?.dismiss()
                                LauUtil.stopLoopRing(this@MumlaActivity, R.raw.call)

                                resolveCalling(message, actorName)

                                // Accepting one caller dismisses the dialogs of all other pending
                                // callers and sends each of them BUSY.
                                callDialogMap.forEach { (k, v) -> // dismiss other dialog
                                    if (k != message.actor) {
                                        v?.dismiss()
                                        mService?.HumlaSession()?.sendUserTextMessage(k, "EGO_APP_ONE_2_ONE_BUSY")
                                    }
                                }
                                callDialogMap.clear()
                            }
                            .showCallStop { dialog: CallDialog? ->
                                dialog?.dismiss()
                                LauUtil.stopLoopRing(this@MumlaActivity, R.raw.call)

                                toast(getString(R.string.one2one_you_reject))
                                // The caller is told about the rejection, and its entry leaves the
                                // map.
                                mService?.HumlaSession()?.sendUserTextMessage(message.actor, "EGO_APP_ONE_2_ONE_REJECT")
                                callDialogMap.remove(message.actor)
                            }
                            .create()

                    // Only the newest dialog per caller is kept in the map.
                    if (callDialogMap[message.actor] != null) callDialogMap.remove(message.actor)

                    callDialogMap[message.actor] = callDialog
                    callDialog?.show()

                }
                "EGO_APP_ONE_2_ONE_RESOLVE" -> {
                    toast(getString(R.string.one2one_start_chatting))
                    // Caller side: the peer accepted, so both rings stop and the peer's session is
                    // recorded.
                    currentChatUser = message.actor
                    LauUtil.stopLoopRing(this@MumlaActivity, R.raw.call)
                    LauUtil.stopLoopRing(this@MumlaActivity, R.raw.sos)
                }
                "EGO_APP_ONE_2_ONE_CANCEL" -> {
                    if (callDialogMap[message.actor] != null) {
                        callDialogMap[message.actor]?.let {
                            // The caller withdrew; the dialog is hidden and its entry removed.
                            it.hide()
                            callDialogMap.remove(message.actor)
                        }
                    }
                    LauUtil.stopLoopRing(this@MumlaActivity, R.raw.call)

                    toast(getString(R.string.one2one_cancel_by_other, actorName))
                }
                "EGO_APP_ONE_2_ONE_END" -> {
                    toast(getString(R.string.one2one_end_by_other, actorName))

                    one2OneDialog?.dismiss()
                    mService?.let {
                        // Ending the call restarts the SOS ring when this device's own SOS is
                        // still active and its sound is enabled.
                        if (it.isSelfSosStart && mSettings.isSelfSosSoundEnabled()) LauUtil.playLoopRing(this@MumlaActivity, R.raw.sos)
                    }
                    isBusy = false
                }
            }
        }
    }

    /**
     * Answers a call. When the caller is in a channel that is not temporary, a temporary channel
     * is created whose name holds both session ids (caller 5 and this session 9 give tmp-5-to-9),
     * then RESOLVE is sent and the call dialog opens. Otherwise isBusy is cleared and the user is
     * asked to wait.
     */
    private fun resolveCalling(msg: IMessage, realActorName: String) {
        toast(getString(R.string.one2one_start_chatting))
        mService?.HumlaSession()?.let { session ->
            val user = session.getUser(msg.actor)
            val channel = user?.channel

            // 判斷對方是否在 1 on 1 channel 裡面
            if (user != null && channel != null && !channel.isTemporary) {
                session.createChannel(0, "tmp-${msg.actor}-to-${session.sessionId}", "one2oneTemporary", 0, true)
                session.sendUserTextMessage(msg.actor, "EGO_APP_ONE_2_ONE_RESOLVE")
                // start 1 on 1
                startOne2OneChatting(realActorName, msg.actor)
            } else {
                isBusy = false
                toast(getString(R.string.one2one_wait, realActorName))
            }
        }
    }

    /**
     * Opens the in-call dialog for the given peer session. Its talk button sends the same PTT
     * broadcasts as the main bar; the down broadcast adds FLAG_INCLUDE_STOPPED_PACKAGES, so
     * receivers in stopped apps get it as well.
     */
    override fun startOne2OneChatting(who: String, session: Int) {
        one2OneDialog?.dismiss()
        one2OneDialog = One2OneDialog.Builder(this)
            .setYourName(PrefsManager(this).getDisplayName())
            .setCallStatus(Color.WHITE, R.drawable.icon_call_release)
            .showCallPushed { one2OneDialog: One2OneDialog? ->
                sendBroadcast(Intent(KeyReceiver.pttDowns[0]).addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES))
            }
            .showCallReleased { one2OneDialog: One2OneDialog? ->
                sendBroadcast(Intent(KeyReceiver.pttUps[0]))
            }
            .showCallStop { one2OneDialog: One2OneDialog? ->
                CoroutineScope(Dispatchers.Main).launch {
                    one2OneDialog?.dismiss()
                }
                // Stopping sends END to the peer, returns to the current channel, restarts the own
                // SOS ring if enabled and clears isBusy.
                mService?.let {  it.HumlaSession().sendUserTextMessage(session, "EGO_APP_ONE_2_ONE_END")
                    it.joinCurrentChannel()
                    toast(getString(R.string.one2one_end_by_you))

                    if (it.isSelfSosStart && mSettings.isSelfSosSoundEnabled()) LauUtil.playLoopRing(this@MumlaActivity, R.raw.sos)
                }
                isBusy = false
            }
            .create()

        one2OneDialog?.show()
    }

    /**
     * On start the SOS map is refreshed when it is already showing, otherwise opened. On stop an
     * open SOS map returns to the current channel once no SOS senders are stored and the app is in
     * the foreground; otherwise it is refreshed.
     */
    private fun loadSosMapView(isStart: Boolean = true) {
        val fragment = supportFragmentManager.findFragmentById(R.id.content_frame)
        if (isStart) {
            if (fragment is Osm4SosFragment) {
                fragment.invalidate()
            } else loadDrawerFragment(DRAWER_SOS_MAP)
        } else {
            // When the SOS map is not showing, a stopped SOS changes no screen.
            if (fragment !is Osm4SosFragment) return

            val str = PrefsManager(this).getSosReceivedUsersStr()
            if (str.isNullOrEmpty()) {
                if (isInForeground(this)) loadDrawerFragment(DRAWER_CURRENT_CHANNEL)
            } else fragment.invalidate()
        }
    }

    /**
     * One flash is 200 ms: red for 100 ms, then white for 100 ms. Each cycle launches the next and
     * stores it in sosAnimJob, so cancelling that job stops the running cycle; a new start cancels
     * it too, so only one chain runs. The drawer is locked closed while the SOS bar shows.
     */
    private fun repeatSosAnim() {
        sosAnimJob?.cancel()
        binding.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        binding.sosLayout.show()
        this@MumlaActivity.sosAnimJob = CoroutineScope(Dispatchers.Main).launch {
            binding.sosLayout.setBackgroundColor(Color.RED)
            binding.sosIcon.setImageResource(R.drawable.icon_sos_1)

            delay(100)

            binding.sosLayout.setBackgroundColor(Color.WHITE)
            binding.sosIcon.setImageResource(R.drawable.icon_sos_2)

            delay(100)

            // The cancel at the top of the next call hits the job that is running it, but it has
            // passed its last delay, so only the new job continues.
            repeatSosAnim()
        }
    }

    /**
     * The drawer unlocks and the bar hides; the next flash never runs because the job is cancelled
     * while it waits in delay.
     */
    private fun stopSosAnim() {
        binding.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        sosAnimJob?.cancel()
        binding.sosLayout.hide()
    }

    /**
     * Idle look: normal color, press-to-talk label in the normal talk color and no speaker; the
     * one-to-one dialog also returns to its released icon.
     */
    private fun talkButtonNormal() {
        talkButtonStatus(LauUtil.PttColors.NORMAL, R.drawable.icon_ptt_normal,
            getString(R.string.ptt_press_to_talk), ContextCompat.getColor(this, R.color.talk_normal),
            showSpeakerName = false)
        one2OneDialog?.let {
            it.callIcon.setImageResource(R.drawable.icon_call_release)
            it.callStartButton.setBackgroundColor(LauUtil.PttColors.NORMAL)
            it.spkText.text = ""
        }
    }

    /**
     * Own transmission: the pushed color, with this user's display name as speaker on the bar and
     * in the one-to-one dialog.
     */
    private fun talkButtonPushed() {
        val speakerName = PrefsManager(this@MumlaActivity).getDisplayName()
        talkButtonStatus(
            LauUtil.PttColors.PUSHED, R.drawable.icon_ptt_pushed,
            channelLabelColor = Color.BLACK, speakerName = speakerName
        )
        one2OneDialog?.let {
            it.callIcon.setImageResource(R.drawable.icon_call_pushed)
            it.callStartButton.setBackgroundColor(LauUtil.PttColors.PUSHED)
            it.spkText.text = speakerName
        }
    }

    /**
     * Error look with the disconnected label; the one-to-one dialog is left unchanged.
     */
    private fun talkButtonError() {
        talkButtonStatus(LauUtil.PttColors.ERROR, R.drawable.icon_ptt_error,
            getString(R.string.ptt_disconnected), showSpeakerName = false)
    }

    /**
     * Someone else is talking: the listen color and the current speaker's display name, or an
     * empty name when the service is not bound.
     */
    private fun talkButtonListen() {
        val speakerName = getService()?.getCurrentSpeakerDisplayName() ?: ""
        talkButtonStatus(LauUtil.PttColors.LISTEN_ONLY, R.drawable.icon_ptt_listen_only,
            getString(R.string.ptt_listening), speakerName = speakerName)
        one2OneDialog?.let {
            it.callIcon.setImageResource(R.drawable.icon_call_pushed)
            it.callStartButton.setBackgroundColor(LauUtil.PttColors.NORMAL)
            it.spkText.text = speakerName
        }
    }

    /**
     * Pressing while only listening shows the pushed listen icon with the same speaker name.
     */
    private fun talkButtonListenOnlyPushed() {
        val label = getString(R.string.ptt_listening)
        val speakerName = getService()?.getCurrentSpeakerDisplayName() ?: ""
        talkButtonStatus(LauUtil.PttColors.LISTEN_ONLY, R.drawable.icon_ptt_listen_only_pushed,
            label, speakerName = speakerName)
    }

    /**
     * Busy look with no speaker name shown.
     */
    private fun talkButtonBusy() {
        talkButtonStatus(LauUtil.PttColors.LISTEN_ONLY, R.drawable.icon_ptt_listen_only,
            getString(R.string.ptt_busy), speakerName = "", showSpeakerName = false)
    }

    /**
     * Single place that sets the PTT bar's background, icon, label and speaker line; without
     * explicit values the label is the app name, colors are black and the speaker line is shown.
     */
    private fun talkButtonStatus(
        background: Int,
        buttonImage: Int,
        channelLabel: String = getString(R.string.app_name),
        channelLabelColor: Int = Color.BLACK,
        speakerName: String = "",
        speakerLabelColor: Int = Color.BLACK,
        showSpeakerName: Boolean = true
    ) {
        binding.pushToTalkView.setBackgroundColor(background)
        binding.pushtotalk.setImageResource(buttonImage)
        binding.channelLabel.text = channelLabel
        binding.channelLabel.setTextColor(channelLabelColor)

        binding.speakerName.setTextColor(speakerLabelColor)
        if (showSpeakerName) binding.speakerName.show() else binding.speakerName.hide()
        binding.speakerName.text = speakerName
    }

    /**
     * Throws if no target has been set yet.
     */
    override fun getChatTarget(): ChatTargetProvider.ChatTarget {
        return mChatTarget!!
    }

    /**
     * Listeners are called at once, on the caller's thread and in registration order.
     */
    override fun setChatTarget(target: ChatTargetProvider.ChatTarget) {
        mChatTarget = target
        for (listener in mChatTargetListeners) {
            listener.onChatTargetSelected(target)
        }
    }

    override fun registerChatTargetListener(listener: ChatTargetProvider.OnChatTargetSelectedListener) {
        mChatTargetListeners.add(listener)
    }

    override fun unregisterChatTargetListener(listener: ChatTargetProvider.OnChatTargetSelectedListener) {
        mChatTargetListeners.remove(listener)
    }

    /**
     * Refreshes the header, then returns to the current channel screen, clearing the back stack.
     */
    override fun toTalk() {
        updateDrawerHeader()
        loadDrawerFragment(DRAWER_CURRENT_CHANNEL)
    }

    /**
     * Header text is the display name and the current channel alias joined by a colon; it is set
     * in a coroutine on the main dispatcher.
     */
    override fun updateDrawerHeader(){
        val prefs = PrefsManager(this)
        CoroutineScope(Dispatchers.Main).launch {
            binding.userName.text =  prefs.getDisplayName() + " : " + prefs.getCurrentChannelAlias()
        }
    }

    /**
     * Fine and coarse location are checked and requested. A false result means the request was sent.
     */
    private fun chkOpenMapPermission(): Boolean {
        if (!isPermissionsGranted(this, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)) {
            ActivityCompat.requestPermissions(
                this, arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), PERMISSIONS_OPEN_MAP)

            return false
        }
        return true
    }

    /**
     * Without location permission it shows the reusable request dialog and returns. With
     * permission it opens the location settings when the GPS provider is off, then asks the bound
     * service to start location updates.
     */
    private fun runGps() {
        if (!isPermissionsGranted(this, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)) {
            if (gpsDialog == null) {
                val builder = AlertDialog.Builder(this@MumlaActivity)

                builder.setMessage("本程式需要授予定位權限才能正常使用")
                builder.setPositiveButton("確定") { dialog, _ ->
                    ActivityCompat.requestPermissions(this@MumlaActivity, arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), PERMISSIONS_GPS)
                    dialog.dismiss()
                }
                builder.setNegativeButton("取消") { dialog, _ ->
                    dialog.dismiss()
                    toast(getString(R.string.pls_grant_gps))
                }
                gpsDialog = builder
            }

            Log.e(TAG, "runGps: 233")
            gpsDialog?.show()
            return
        }

        Log.e(TAG, "runGps: 234")

        // Location request
        val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager // 【取得系統定位服務】
        if (!isGpsOpen(locationManager)) { openGps() }
        // Runs even while the settings screen opens; with no bound service nothing starts until
        // onServiceConnected calls runGps again.
        mService?.startUpdateLocation()
    }

    private fun isGpsOpen(locationManager: LocationManager): Boolean { // gps = 衛星定位
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    private fun openGps() {
        val intent = Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS) // 開啟設定頁面
        startActivityForResult(intent, PERMISSIONS_GPS)
    }

    /**
     * The result is only logged; the permission is checked again at the next onCreate.
     */
    private val requestOverlayPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        Log.e(TAG, "requestOverlayPermission: $it")
    }

    /**
     * From Android O the app-ops mode for system alert windows is read, with unsafeCheckOpNoThrow
     * from Q where checkOpNoThrow is deprecated. On M and N canDrawOverlays decides, and below M
     * overlay drawing needs no runtime grant, so the method returns true. A missing AppOpsManager
     * counts as not allowed.
     */
    fun checkOverlayPermission(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val appOpsManager = getSystemService(APP_OPS_SERVICE) as? AppOpsManager ?: return false
            val status: Int =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    appOpsManager.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Process.myUid(), packageName)
                } else { appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Process.myUid(), packageName) }
            Log.e(TAG, "checkOverlayPermission: $status")
            return status == AppOpsManager.MODE_ALLOWED
        } else return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) android.provider.Settings.canDrawOverlays(this) else true
    }

    /**
     * On O and later the overlay settings list opens without a package URI; on M and N the URI
     * opens this app's own entry.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    fun requestOverlayPermission() {
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
                requestOverlayPermission.launch( Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION) )
            }
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> {
                requestOverlayPermission.launch(
                    Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION).setData(
                        Uri.parse("package:$packageName")
                    )
                )
            }
        }
    }

    /**
     * The Bundle-only onSaveInstanceState is not overridden, so fragment and view state are still
     * saved.
     */
    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        // Persistable state is deliberately not saved
    }
}
