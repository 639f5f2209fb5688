/*
 * Sets up process-wide state at startup: it stores the application context in a companion field,
 * registers itself for activity lifecycle callbacks and wraps the existing uncaught-exception
 * handler. appContext is only assigned in onCreate, so reading it before then throws. The crash
 * handler also reads it to get the version name for uploads. Of the lifecycle callbacks, only
 * onActivityStarted does anything: when a MumlaActivity starts and reports itself in the
 * foreground, it asks that activity's service, if there is one, to initialise audio recording.
 */
package com.synolor.arke

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.multidex.MultiDexApplication
import com.synolor.arke.app.network.Repository
import com.synolor.arke.app.ui.activity.MumlaActivity
import com.synolor.arke.app.utils.LauUtil
import com.synolor.arke.app.utils.isInForeground
import javax.net.ssl.SSLException
import kotlinx.coroutines.runBlocking

class App : MultiDexApplication(), Application.ActivityLifecycleCallbacks {

    companion object {
        lateinit var appContext: Context
    }

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
        registerActivityLifecycleCallbacks(this)
        // Captured before replacing it so a crash still reaches the earlier handler after the
        // upload; if none was set, nothing runs after the upload.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            println("thread=>$thread, exception=>$e")
            // SSL errors are printed but never uploaded; every exception then goes on to the
            // previous handler, which ends the process.
            if (e !is SSLException) {
                // Uploads before returning: the main looper may have died with this exception.
                runBlocking {
                    Repository.uploadException(LauUtil.getAppVersionName(appContext), e)
                }
            }
            defaultHandler?.uncaughtException(thread, e)
        }
    }

    override fun onActivityPaused(activity: Activity) {

    }

    override fun onActivityStarted(activity: Activity) {
        if (activity is MumlaActivity) {
            if (activity.isInForeground()) {
                // A null service skips audio setup without any error.
                activity.service?.initAudioRecord()
            }
        }
    }

    override fun onActivityDestroyed(activity: Activity) {

    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }

    override fun onActivityStopped(activity: Activity) {


    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

    }

    override fun onActivityResumed(activity: Activity) {

    }

}
