package com.synolor.arke

import android.os.Looper
import javax.net.ssl.SSLException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 21: App's uncaught-exception handler reports the exception to the platform. */
@RunWith(RobolectricTestRunner::class)
class CrashReportTest {
    /** The reports the platform replacement keeps whose text starts with [message]. */
    private fun reports(message: String) = JobSupport.platformState().getAsJsonArray("exceptions")
        .map { it.asJsonObject }.filter { it["exception"].asString.startsWith(message) }

    @Test
    fun uncaughtExceptionIsUploadedButSslErrorsAreNot() {
        JobSupport.login("alice", "alice123")
        val passedOn = mutableListOf<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> passedOn.add(e) } // the system's handler, which ends the process
        JobSupport.app().onCreate() // the app's handler, put in front of it
        val handler = Thread.getDefaultUncaughtExceptionHandler()!!
        val tag = "crash-${System.nanoTime()}"
        val ssl = SSLException(tag)
        handler.uncaughtException(Thread.currentThread(), ssl)
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle) // no upload started
        val crash = IllegalStateException(tag)
        handler.uncaughtException(Thread.currentThread(), crash) // on the main thread, whose looper has ended
        assertEquals(listOf(ssl, crash), passedOn)
        val report = reports(tag).single() // uploaded before the handler returned
        assertEquals("alice", report["account"].asString)
        assertEquals("1.0.0", report["app_version"].asString)
        assertEquals(6, report["exception"].asString.lines().size) // the message and 5 frames
    }
}
