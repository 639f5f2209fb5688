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
        val handler = Thread.getDefaultUncaughtExceptionHandler()!!
        val tag = "crash-${System.nanoTime()}"
        handler.uncaughtException(Thread.currentThread(), SSLException(tag))
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle) // no upload started
        handler.uncaughtException(Thread.currentThread(), IllegalStateException(tag))
        JobSupport.waitUntil { reports(tag).isNotEmpty() }
        val report = reports(tag).single()
        assertEquals("alice", report["account"].asString)
        assertEquals("1.0.0", report["app_version"].asString)
        assertEquals(6, report["exception"].asString.lines().size) // the message and 5 frames
    }
}
