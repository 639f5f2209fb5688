/*
 * Wraps the app's remote API calls and the start of the voice service. Each API method hands its
 * request to safeApiCall, which runs it on the IO dispatcher and returns any thrown Exception as
 * Result.Error, so callers branch on the Result instead of using try/catch. connectToServerTask
 * reads Settings and per-server database records off the main thread and puts them into an Intent
 * for MumlaService. It then starts that service from a Main-dispatcher coroutine.
 */
package com.synolor.arke.app.network

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.MediaRecorder
import android.os.Build
import android.os.Parcelable
import android.util.Log

import com.synolor.arke.R
import com.synolor.arke.Settings
import com.synolor.arke.app.bean.AccessChannel
import com.synolor.arke.app.bean.DownloadBean
import com.synolor.arke.app.bean.LatLong
import com.synolor.arke.app.bean.LoginUser
import com.synolor.arke.app.bean.MumbleNode
import com.synolor.arke.app.bean.Simple
import com.synolor.arke.app.bean.UpdateOnline
import com.synolor.arke.app.bean.UserLocation
import com.synolor.arke.app.utils.StackTraceUtil
import com.synolor.arke.db.MumlaDatabase
import com.synolor.arke.service.MumlaService
import com.synolor.arke.util.MumlaTrustStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import se.lublin.humla.model.Server

object Repository {

    /**
     * A single ApiService instance is created with this object and shared by every request method
     * below.
     */
    private val apiService = ApiService()

    /**
     * Login
     */
    suspend fun login(username: String, password: String): Result<LoginUser> {
        return safeApiCall { apiService.login(username, password) }
    }

    /**
     * Check app update
     */
    suspend fun checkUpdate(): Result<DownloadBean> {
        return safeApiCall { apiService.checkUpdate() }
    }

    /**
     * Mumble servers
     */
    suspend fun getServer(): Result<MumbleNode> {
        return safeApiCall { apiService.getMumbleServers() }
    }

    /**
     * Accessible channels
     */
    suspend fun getUserChannels(): Result<AccessChannel> {
        return safeApiCall { apiService.getUserChannels() }
    }

    /**
     * Keep/Update user connection status
     */
    suspend fun updateUserConnection(
        code: String,
        getConf: Boolean = true
    ): Result<UpdateOnline> {
        // The Boolean becomes the numeric flag the API takes: true sends getConf=1, false sends 0.
        return safeApiCall { apiService.updateUserConnection(code = code, getConf = if (getConf) 1 else 0) }
    }

    /**
     * Update user SOS sound setting ( ON/OFF )
     */
    suspend fun updateUserSosSoundConf(isSelf: Boolean, enabled: Boolean): Result<Simple> {
        // Both flags go through the generic conf endpoint, so isSelf=true with enabled=false sends
        // sos_sound_self with value "0".
        val key = if (isSelf) "sos_sound_self" else "sos_sound_other"
        val value = if (enabled) "1" else "0"
        return safeApiCall { apiService.updateUserConf(conf_key = key, conf_value = value) }
    }

    suspend fun updateUserInputQuality(quality: Int): Result<Simple> {
        // The Int goes out as its decimal text, so 40000 is sent as "40000" under the bitrate key.
        return safeApiCall { apiService.updateUserConf(conf_key = "bitrate", conf_value = quality.toString()) }
    }

    suspend fun updateUserAudioPerPackage(perPackage: Int): Result<Simple> {
        return safeApiCall { apiService.updateUserConf(conf_key = "audio_per_packet", conf_value = perPackage.toString()) }
    }

    suspend fun updateUserHz(hz: String): Result<Simple> {
        return safeApiCall { apiService.updateUserConf(conf_key = "hz", conf_value = hz) }
    }


    suspend fun updateUserPreprocessor(enabled: Boolean): Result<Simple> {
        // Booleans for conf keys use the same "1"/"0" encoding as the SOS sound setting.
        return safeApiCall { apiService.updateUserConf(conf_key = "preprocessor_enabled", conf_value = if (enabled) "1" else "0") }
    }


    suspend fun updateUserServerHost(host: String): Result<Simple> {
        return safeApiCall { apiService.updateUserConf(conf_key = "server_host", conf_value = host) }
    }

    suspend fun updateUserAutoAnswer(enabled: Boolean): Result<Simple> {
        return safeApiCall { apiService.updateUserConf(conf_key = "auto_answer", conf_value = if (enabled) "1" else "0") }
    }


    /**
     * Get platform users locations on a channel
     */
    suspend fun getUserLocations(
        channelId: Int, sos: String = ""
    ): Result<UserLocation> {
        return safeApiCall { apiService.getUserLocations(sos = sos, channel = channelId) }
    }

    suspend fun updateUserLocation(
        channelId: Int, latLng: LatLong, isSos: Boolean = false
    ): Result<Simple> {
        return safeApiCall {
            // isSos is sent as status 1 when true and 0 otherwise, together with the channel and
            // the two coordinates.
            apiService.updateUserLocation(
                channel = channelId,
                lat = latLng.lat,
                lng = latLng.lng,
                status = if (isSos) 1 else 0
            )
        }
    }

    /**
     * The trace is formatted inside safeApiCall, so an exception thrown while cropping or joining
     * also becomes Result.Error instead of reaching the caller.
     */
    suspend fun uploadException(app_version: String, exception: Throwable): Result<Simple> {
        return safeApiCall {
            // Each kept frame is put on its own line after the message, and a null message or
            // frame appears as the text "null" in the template.
            val stackTrace =
                StackTraceUtil.getCroppedStackTrace(exception.stackTrace, null, 5)
                    .joinToString("") { "\n${it?.toString()}" }
            apiService.uploadException(app_version = app_version, exception = "${exception.message}$stackTrace")
        }
    }

    /**
     * The block runs with the IO scope as its receiver. Its result is cast to T with no null
     * check, so a null returned by the request is wrapped in Result.Success. Only Exception
     * subclasses are caught, so an Error such as OutOfMemoryError still propagates.
     */
    @Suppress("UNCHECKED_CAST")
    private suspend fun <T> safeApiCall(request: suspend CoroutineScope.() -> T?): Result<T> {
        return withContext(Dispatchers.IO) {
            return@withContext try {
                Result.Success<T>(request.invoke(this) as T)
            } catch (e: Exception) {
                Result.Error(e)
            }
        }
    }

    /**
     * Returns null and starts nothing if any argument is null. Otherwise the Job comes from a new
     * Main-dispatcher scope that no lifecycle owns, and the caller can cancel it before the
     * service is started.
     */
    fun connectToServerTask(
        context: Context?, database: MumlaDatabase?,
        server: Server?
    ): Job? {
        if (context == null || database == null || server == null) return null
        val coroutineScope = CoroutineScope(Dispatchers.Main)
        return coroutineScope.launch {
            val intent = prepareConnectToServerTask(context, database, server)
            // On Android O and later, startForegroundService is used. Earlier versions use plain
            // startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent) else context.startService(
                intent
            )
        }
    }

    /**
     * Makes some platform specific preparations and then connects to the server
     */
    private suspend fun prepareConnectToServerTask(
        context: Context,
        database: MumlaDatabase,
        server: Server
    ): Intent {
        // Settings is obtained on the calling thread. Only the getters, package lookup and
        // database reads below run on the IO dispatcher.
        val settings: Settings = Settings.getInstance(context)
        return withContext(Dispatchers.IO) {
            // Handset mode uses the default audio source and the voice call stream,
            // otherwise the microphone and the music stream are used.
            val audioSource = if (settings.isHandsetMode) {
                MediaRecorder.AudioSource.DEFAULT
            } else {
                MediaRecorder.AudioSource.MIC
            }
            val audioStream = if (settings.isHandsetMode) {
                AudioManager.STREAM_VOICE_CALL
            } else {
                AudioManager.STREAM_MUSIC
            }
            // If the package lookup fails, the stack trace is printed and the version part of
            // client_name falls back to an empty string instead of aborting the connection.
            val versionName: String = try {
                context.packageManager.getPackageInfo(context.packageName, 0).versionName
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
                ""
            }
            val intent = Intent(context, MumlaService::class.java)
            // The cast throws ClassCastException at runtime if the Server instance is not
            // Parcelable.
            intent.putExtra("server", server as Parcelable)
            intent.putExtra("client_name", "${context.getString(R.string.app_name)} $versionName")
            intent.putExtra("transmit_mode", settings.humlaInputMethod)
            intent.putExtra("detection_threshold", settings.detectionThreshold)
            intent.putExtra("amplitude_boost", settings.amplitudeBoostMultiplier)
            intent.putExtra("auto_reconnect", settings.isAutoReconnectEnabled)
            // The reconnect delay is fixed at 2000 and is not read from Settings.
            intent.putExtra("auto_reconnect_delay", 2000)
            Log.e("Repository", "Use OPUS: ${!settings.isOpusDisabled}")
            // The flag is inverted from the setting, so isOpusDisabled=true gives use_opus=false.
            intent.putExtra("use_opus", !settings.isOpusDisabled)
            intent.putExtra("input_frequency", settings.inputSampleRate)
            intent.putExtra("input_quality", settings.inputQuality)
            intent.putExtra("force_tcp", settings.isTcpForced)
            intent.putExtra("use_tor", settings.isTorEnabled)
            // putStringArrayListExtra needs an ArrayList, so this cast throws if the database
            // returns any other List implementation.
            val accessTokens: ArrayList<String?> =
                database.getAccessTokens(server.id) as ArrayList<String?>
            intent.putStringArrayListExtra("access_tokens", accessTokens)
            intent.putExtra("audio_source", audioSource)
            intent.putExtra("audio_stream", audioStream)
            intent.putExtra(
                "frames_per_packet",
                settings.getFramesPerPacket()
            )
            intent.putExtra("trust_store", MumlaTrustStore.getTrustStorePath(context))
            intent.putExtra(
                "trust_store_password",
                MumlaTrustStore.getTrustStorePassword()
            )
            intent.putExtra(
                "trust_store_format",
                MumlaTrustStore.getTrustStoreFormat()
            )
            intent.putExtra("half_duplex", settings.isHalfDuplex)
            intent.putExtra("enable_preprocessor", settings.isPreprocessorEnabled)

            // Mute and ignore history is sent only for saved servers. The lists are copied into
            // ArrayLists so they can be stored as Serializable extras.
            if (server.isSaved) {
                // Include muting/ignore status of known users in the service intent
                val localMutedUsers =
                    ArrayList(database.getLocalMutedUsers(server.id))
                intent.putExtra("local_mute_history", localMutedUsers)
                val localIgnoredUsers =
                    ArrayList(database.getLocalIgnoredUsers(server.id))
                intent.putExtra("local_ignore_history", localIgnoredUsers)
            }

            // The certificate extra is added only when certificates are enabled and the database
            // has data for the default certificate. Otherwise the intent has no certificate at
            // all.
            if (settings.isUsingCertificate) {
                val certPath = settings.defaultCertificate
                val p12blob: ByteArray? = database.getCertificateData(certPath)
                if (p12blob != null) {
                    intent.putExtra("certificate", p12blob)
                }
            }
            // The action is set last, and the intent is the block's final expression, so
            // withContext returns it to connectToServerTask.
            intent.action = "se.lublin.humla.CONNECT"
            intent
        }
    }
}
