/*
 * Login screen that restores saved credentials and the server host, checks input lengths, stores
 * them, and logs in through a main-thread coroutine that calls Repository.login and then
 * Repository.getServer. On success it saves the token, the login flag and the first returned
 * server node into PrefsManager, then opens MumlaActivity and finishes. A saved login flag skips
 * the form and goes straight to MumlaActivity. The loginName and loginPWD fields carry the
 * credentials from the button handler into loginAsync, so they must be set before it runs. A
 * separate update check compares the remote version name with the installed one.
 */
package com.synolor.arke.app.ui.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.preference.PreferenceManager
import com.synolor.arke.R
import com.synolor.arke.Settings
import com.synolor.arke.app.bean.LoginUser
import com.synolor.arke.app.bean.MumbleNode
import com.synolor.arke.app.download.UpdateAppDialog
import com.synolor.arke.app.download.UpdateAppModel
import com.synolor.arke.app.network.Repository
import com.synolor.arke.app.network.data
import com.synolor.arke.app.network.errorPrint
import com.synolor.arke.app.network.isOK
import com.synolor.arke.app.utils.LauUtil
import com.synolor.arke.app.utils.LoadingDialog
import com.synolor.arke.app.utils.PrefsManager
import com.synolor.arke.app.utils._e
import com.synolor.arke.app.utils.hide
import com.synolor.arke.app.utils.show
import com.synolor.arke.app.utils.toast
import com.synolor.arke.databinding.ActivityLoginBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import se.lublin.humla.model.Server
import java.io.File

@Suppress("DEPRECATION")
class LoginActivity : BaseActivity() {
    private lateinit var binding: ActivityLoginBinding
    private val TAG = javaClass.name
    /**
     * Read by loginAsync instead of being passed as arguments; filled from preferences on start
     * and from the text fields on each click.
     */
    private var loginName = ""
    private var loginPWD = ""
    private val prefsManager: PrefsManager by lazy { PrefsManager(this) }
    /**
     * Lazy, so the isShowing checks in goMainActivity and onDestroy create the dialog if it was
     * never shown.
     */
    private val loadingDialog by lazy { LoadingDialog.Builder(this).setMessage(getString(R.string.logging_in)).setCancelable(true).create() }
    private val updateDialog by lazy { LoadingDialog.Builder(this).setMessage(getString(R.string.checking_update)).setCancelable(true).create() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val appContext = this

        // Only the first launch writes these keys; later launches return at the check below, so
        // show_user_count is set to true once and never reset here.
        PreferenceManager.getDefaultSharedPreferences(appContext).apply {
            getBoolean("isFirstOpen", true).apply {
                if (!this) return@apply
                edit().apply {
                    putBoolean("isFirstOpen", false)
                    putBoolean("show_user_count", true)
                    apply()
                }
            }
        }

        binding.tvAppVer.text = "v${LauUtil.getAppVersionName(appContext)}"

        //get login saved
        prefsManager.loginName.apply {
            loginName = this
            binding.idEtUsername.apply { setText(loginName) }
        }
        prefsManager.loginPWD.apply {
            loginPWD = this
            binding.idEtPassword.apply { setText(loginPWD) }
        }

        //get and set baseURL
        var baseURL = prefsManager.baseUrl
        val settings = Settings.getInstance(appContext)
        val previousArkeServerHost = settings.arkeServerHost
        if (previousArkeServerHost.isNotEmpty()) baseURL = previousArkeServerHost
        binding.idEtDomain.setText(baseURL)
        binding.btnChangeDomain.setOnClickListener{ switchDomainView() }
        binding.idBtnLogin.setOnClickListener {
            loginName = binding.idEtUsername.text.toString()
            loginPWD = binding.idEtPassword.text.toString()
            val domain = binding.idEtDomain.text.toString().trim()
            // Name needs at least 2 characters and password at least 6: "ab" with "123456" passes,
            // while "a" shows the length toast. The domain is only trimmed. Values are saved
            // before the request, so they persist even when login fails.
            if (loginName.length >= 2 && loginPWD.length >= 6) {
                prefsManager.apply {
                    loginName = this@LoginActivity.loginName
                    loginPWD = this@LoginActivity.loginPWD
                    baseUrl = domain
                }
                // Blocks repeat clicks while a request runs; the last line of the coroutine
                // re-enables it.
                binding.idBtnLogin.isEnabled = false
                loginAsync()
            } else toast(this@LoginActivity, getString(R.string.incorrect_length))
        }

        _e{"Login..."}
        // A stored login flag opens the main screen without a new request; the rest of onCreate
        // still runs before the activity finishes.
        if (prefsManager.isLogin) { goMainActivity() }

        binding.btnChkUpdate.setOnClickListener { checkUpdate() }
    }

    @Suppress("unused")
    fun debugLogin() {
        loginName = "demo_user"
        loginPWD = "PLACEHOLDER_PASSWORD"
        loginAsync()
    }

    private fun loginAsync(){
        loadingDialog?.show()

        // Runs on the main dispatcher so dialogs, toasts and the button can be touched directly;
        // the scope is created here and is not the activity's lifecycle scope.
        CoroutineScope(Dispatchers.Main).launch {
            val loginRsp = Repository.login(loginName, loginPWD)
            // Two checks apply: isOK for the transport result, then rc == 0 for the server's
            // answer. A non-zero rc shows the server's msg in the failure toast.
            if (loginRsp.isOK) {
                val loginResult = loginRsp.data() as LoginUser

                if (loginResult.rc == 0) {
                    // Avoid logging the user object, it carries the access token
                    Log.e(TAG, "loginAsync: login ok")

                    // A null flag counts as false and a null message as "", which is then inserted
                    // into the success toast. 997 is the notification id.
                    val last_day_notify: Boolean = loginResult.last_day_notify ?: false
                    val loginResultApiMsg = loginResult.last_day_notify_msg ?: ""
                    if(last_day_notify) {
                        LauUtil.sendNotification(
                            this@LoginActivity,
                            getString(R.string.server_verify_expired_notify),
                            getString(R.string.server_verify_expired_soon_msg),
                            997
                        )
                    }

                    toast(this@LoginActivity, getString(R.string.login_success, loginResultApiMsg))
                    // Token and login flag are stored before the server lookup, so if that lookup
                    // fails, the next launch still skips the form at the isLogin check.
                    PrefsManager(this@LoginActivity).apply {
                        token = loginResult.access_token
                        setIsLogin(true)
                    }

                    //get last user channel
                    val getServerRsp = Repository.getServer()
                    if (getServerRsp.isOK) {
                        val mumbleNode = getServerRsp.data()
                        // Avoid logging the node, it carries server credentials
                        Log.e(TAG, "success: rc=${mumbleNode.rc}")

                        // A null or empty node list counts as missing data. Only the first entry
                        // is used when the list has several.
                        if (!mumbleNode.data.isNullOrEmpty()) {
                            loadingDialog?.dismiss()
                            if (mumbleNode.rc == 0) {
                                // The first node becomes both the current and the default channel.
                                // Its id and port are converted to Long and Int to build the
                                // Server.
                                val defaultNode: MumbleNode.Server = mumbleNode.data[0]
                                val manager = PrefsManager(this@LoginActivity)
                                manager.apply{
                                    displayName = defaultNode.displayName
                                    currentChannel = defaultNode.channel
                                    defaultChannel = defaultNode.channel
                                    currentChannelAlias = defaultNode.channelAlias
                                    defaultChannelAlias = defaultNode.channelAlias
                                    currentChannelId = defaultNode.id
                                    defaultServer = defaultNode.run { Server(
                                            id.toLong(),
                                            hostname,
                                            host,
                                            port.toInt(),
                                            username,
                                            password
                                        )
                                    }
                                }

                                Log.e(TAG, "loginAsync: defaultServer ${manager.userName} ${defaultNode.port}")

                                goMainActivity()
                            } else {
                                loginError(getString(R.string.data_not_found))
                            }
                        } else {
                            loginError(getString(R.string.data_not_found))
                        }
                    } else {
                        getServerRsp.errorPrint()
                        loginError(getString(R.string.network_error))
                    }
                } else {
                    loginError(getString(R.string.login_failed, "${loginResult.msg}"))
                }
            } else {
                loginRsp.errorPrint()
                loginError(getString(R.string.network_error))
            }

            // Reached after every branch, including the one that has already started MumlaActivity
            // and called finish.
            binding.idBtnLogin.isEnabled = true
        }

    }

    /**
     * Shared failure path: hides the login dialog and shows the given message. The login button is
     * re-enabled by the coroutine, not here.
     */
    private fun loginError (errorMsg:String){
        loadingDialog?.dismiss()
        toast(this, errorMsg)
    }

    /**
     * Dismisses the dialog if showing and finishes this activity right after starting
     * MumlaActivity with request code 102.
     */
    private fun goMainActivity(){
        startActivityForResult(Intent(this, MumlaActivity::class.java), 102)
        if (loadingDialog != null && loadingDialog!!.isShowing) { loadingDialog!!.dismiss() }
        finish()
    }

    override fun onDestroy() {
        if (loadingDialog != null && loadingDialog!!.isShowing) { loadingDialog!!.dismiss() }
        super.onDestroy()
    }

    /**
     * Toggles the domain field between gone and shown; any other visibility state is treated as
     * shown and hidden.
     */
    private fun switchDomainView() {
        if (binding.idEtDomain.visibility == View.GONE) { show(binding.idEtDomain) }
        else{ hide(binding.idEtDomain) }
    }

    /**
     * The result of delete is ignored, so a missing file causes no error.
     */
    private fun deleteDownloadedFile () {
        // Remove the previously downloaded apk
        val downFile = File(cacheDir, "target.apk")
        downFile.delete()
        Log.e(TAG, "已删除下载的文件")
    }

    @SuppressLint("SuspiciousIndentation")
    private fun checkUpdate() = updateDialog.show().run{
            CoroutineScope(Dispatchers.Main).launch {
                val downloadRsp = Repository.checkUpdate()
                // Hidden as soon as any response arrives, before the result is checked.
                updateDialog.dismiss()
                if (downloadRsp.isOK) {
                    // If the payload or its versionName is null, nothing is shown at all.
                    downloadRsp.data().data?.versionName?.let { versionName ->

                        if (LauUtil.shouldAppUpdate(this@LoginActivity, versionName)) {
                            toast(
                                this@LoginActivity,
                                getString(
                                    R.string.found_new_version,
                                    versionName,
                                    LauUtil.getAppVersionName(this@LoginActivity),
                                )
                            )

                            downloadRsp.data().data?.apply {
                                // The string templates turn null fields into the text "null"
                                // rather than passing null to UpdateAppModel.
                                UpdateAppDialog.show(
                                    this@LoginActivity,
                                    UpdateAppModel(
                                        "${title}",
                                        "${content}",
                                        "${download}",
                                        "${download_md5}",
                                        cacheDir
                                    )
                                )
                            }

                        }
                        else{
                            toast(this@LoginActivity, getString(R.string.is_latest_version))
                            deleteDownloadedFile()

                        }
                    }
                } else {
                    downloadRsp.errorPrint()
                    updateDialog.dismiss()
                    toast(this@LoginActivity, getString(R.string.request_version_error))
                }
            }
    }
}
