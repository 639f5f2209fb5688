/*
 * Tests the map fragments and the service's location reports against the platform replacement and
 * Robolectric's LocationManager. Other accounts' positions reach the platform through report,
 * which logs in as that account, calls Repository.updateUserLocation and clears the login flag.
 * Then alice logs in and the main screen opens on a map drawer. Markers are matched against a
 * MapView's overlays to within 1e-7 degrees, and what the platform stores is read through
 * platformState. After each test, tearDown ends the service and any peers.
 */
package com.synolor.arke

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import com.synolor.arke.JobSupport.app
import com.synolor.arke.JobSupport.waitUntil
import com.synolor.arke.app.bean.LatLong
import com.synolor.arke.app.network.Repository
import com.synolor.arke.app.network.isOK
import com.synolor.arke.app.ui.fragment.Osm4SosFragment
import com.synolor.arke.app.ui.fragment.OsmFragment
import com.synolor.arke.app.utils.PrefsManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import kotlin.math.abs
import kotlin.random.Random

/** Jobs 10 (OsmFragment, Osm4SosFragment) and 11 (the service reports the location every 30 s). */
@RunWith(RobolectricTestRunner::class)
class MapsTest {
    /**
     * Destroying the service after each test stops its location listener and connection from
     * carrying into the next test.
     */
    @After fun tearDown() = JobSupport.tearDown()

    /**
     * Each coordinate gets a random offset below 0.1 degree, so a point that an earlier run left
     * on the platform is not mistaken for this run's.
     */
    private fun somewhere() = LatLong(25.0 + Random.nextDouble(0.1), 121.5 + Random.nextDouble(0.1))

    /** Reports [at] to the platform as [account] (logged in for it), then logs that account out. */
    private fun report(account: String, password: String, channel: Int, at: LatLong, sos: Boolean = false) {
        JobSupport.login(account, password)
        assertTrue(runBlocking { Repository.updateUserLocation(channel, at, sos) }.isOK)
        // The flag is cleared so the reporting account counts as logged out before the next login.
        PrefsManager(app()).setIsLogin(false)
    }

    /**
     * A GPS fix with the given time and accuracy in metres (default 5), fed both to
     * PrefsManager.setLocation and to the shadow's simulateLocation.
     */
    private fun fix(at: LatLong, time: Long, radius: Float = 5f) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = at.lat; longitude = at.lng; this.time = time; accuracy = radius
    }

    /**
     * Marker positions are compared to within 1e-7 degrees, not for exact equality.
     */
    private fun MapView.has(at: LatLong) = overlays.filterIsInstance<Marker>()
        .any { abs(it.position.latitude - at.lat) < 1e-7 && abs(it.position.longitude - at.lng) < 1e-7 }

    private fun mapOf(controller: org.robolectric.android.controller.ActivityController<*>): MapView =
        controller.get().findViewById(R.id.mapView)

    /**
     * The doubles are compared exactly; an account the platform has no entry for gives false
     * through ?. and ?: false.
     */
    private fun platformHas(account: String, at: LatLong) = JobSupport.platformState().getAsJsonObject("locations")
        .getAsJsonObject(account)?.let { it["lat"].asDouble == at.lat && it["lng"].asDouble == at.lng } ?: false

    @Test fun mapShowsTheTeamsLocations() {
        val bob = somewhere()
        report("bob", "bob12345", 1, bob)
        JobSupport.login("alice", "alice123")
        val self = somewhere()
        PrefsManager(app()).setLocation(fix(self, System.currentTimeMillis()))
        val main = JobSupport.openMain(JobSupport.DRAWER_MAP)
        val map = mapOf(main)
        // Bob's marker comes from the platform report and alice's from the fix stored before the
        // screen opened.
        waitUntil { map.has(bob) && map.has(self) }
        assertEquals(self.lat, map.mapCenter.latitude, 1e-3)
        val fragment = main.get().supportFragmentManager.findFragmentById(R.id.content_frame) as OsmFragment
        // The running update job is captured before invalidate, because afterwards the fragment
        // holds the new one.
        val updates = fragment.job!!
        fragment.invalidate() // a new update run replaces the running one
        assertTrue(updates.isCancelled)
    }

    /** Without location permission the map asks for fine and coarse location (adding background location would void the request). */
    @Test fun mapAsksForForegroundLocationOnly() {
        JobSupport.login("alice", "alice123")
        val main = JobSupport.openMain()
        shadowOf(app()).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        // Opens the map entry the way a drawer tap would, with the drawer id passed as the item
        // id.
        main.get().onItemClick(null, View(app()), 0, JobSupport.DRAWER_MAP.toLong())
        val request = shadowOf(main.get()).lastRequestedPermission
        // Exactly fine then coarse, in that order, with no background location.
        assertEquals(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), request.requestedPermissions.toList())
    }

    @Test fun channelFilterLimitsTheMapToTheCurrentChannel() {
        val bob = somewhere()
        // Bob reports in channel 2 while alice's current channel is 1, so bob shows under the team
        // filter and hides under the channel filter.
        report("bob", "bob12345", 2, bob)
        JobSupport.login("alice", "alice123") // current channel 1 (Alpha)
        val main = JobSupport.openMain(JobSupport.DRAWER_MAP)
        val map = mapOf(main)
        waitUntil { map.has(bob) }
        shadowOf(main.get()).clickMenuItem(R.id.menu_channel)
        waitUntil { !map.has(bob) }
        // After menu_channel the stored filter is 1; after menu_team it is 0.
        assertEquals(1, PrefsManager(app()).mapChannelFilter)
        shadowOf(main.get()).clickMenuItem(R.id.menu_team)
        waitUntil { map.has(bob) }
        assertEquals(0, PrefsManager(app()).mapChannelFilter)
        shadowOf(main.get()).clickMenuItem(R.id.menu_show_offline)
        assertTrue(PrefsManager(app()).mapShowOffline)
    }

    @Test fun zoomIsKeptAndFocusReturnsToSelf() {
        JobSupport.login("alice", "alice123")
        val self = somewhere()
        // Zoom is stored as 19 before opening, so the map starts there and one zoom-up step must
        // bring the stored value to 20.
        PrefsManager(app()).apply { setLocation(fix(self, System.currentTimeMillis())); mapZoom = 19.0 }
        val main = JobSupport.openMain(JobSupport.DRAWER_MAP)
        val map = mapOf(main)
        val up = main.get().findViewById<android.view.View>(R.id.mapZoomUp)
        up.performClick()
        // idleFor moves the looper clock forward 100 ms per round, so delayed animation steps run;
        // pump alone only runs tasks that are already due.
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); PrefsManager(app()).mapZoom == 20.0 }
        // At zoom 20 the test expects the zoom-up button's background to turn grey.
        assertEquals(Color.GRAY, (up.background as ColorDrawable).color)
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); !map.isAnimating }
        // Moving the centre to 0,0 first means the focus button must bring it back to within 1e-5
        // degrees of the stored fix.
        map.controller.setCenter(GeoPoint(0.0, 0.0))
        main.get().findViewById<android.view.View>(R.id.mapFocusSelf).performClick()
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); abs(map.mapCenter.latitude - self.lat) < 1e-5 }
    }

    @Test fun sosMapShowsSosUsersAndStopsTheSound() {
        val bob = somewhere()
        val carol = somewhere()
        try {
            // Only bob reports with sos, so the SOS map must show him and not carol.
            report("bob", "bob12345", 1, bob, sos = true)
            report("carol", "carol123", 1, carol)
            JobSupport.login("alice", "alice123")
            // The SOS sound flag is set so that menu_sos_stop has something to clear, and that is
            // checked afterwards.
            PrefsManager(app()).setOtherSosSoundStart(true)
            val main = JobSupport.openMain(JobSupport.DRAWER_SOS_MAP)
            val map = mapOf(main)
            waitUntil { map.has(bob) }
            assertFalse(map.has(carol))
            val fragment = main.get().supportFragmentManager.findFragmentById(R.id.content_frame) as Osm4SosFragment
            val updates = fragment.job!!
            fragment.invalidate() // a new SOS notice: the running update run is replaced
            assertTrue(updates.isCancelled)
            shadowOf(main.get()).clickMenuItem(R.id.menu_sos_stop)
            assertFalse(PrefsManager(app()).isOtherSosSoundStart)
            assertEquals(app().getString(R.string.ignore_this_sound), ShadowToast.getTextOfLatestToast())
        } finally {
            // The finally block runs even when an assertion fails: it clears alice's login flag
            // and reports bob again without sos, so bob is not left in SOS on the platform.
            PrefsManager(app()).setIsLogin(false)
            report("bob", "bob12345", 1, bob)
        }
    }

    @Test fun serviceReportsTheLocationEvery30Seconds() {
        JobSupport.login("alice", "alice123")
        val manager = shadowOf(app().getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val first = somewhere()
        val now = System.currentTimeMillis()
        manager.simulateLocation(fix(first, now))
        JobSupport.openMain() // binding starts the updates (runGps)
        waitUntil { platformHas("alice", first) }
        val second = somewhere()
        // The second fix is 60 s newer than the first, so the stored location is replaced by it.
        manager.simulateLocation(fix(second, now + 60_000))
        repeat(10) { JobSupport.pump(); Thread.sleep(50) }
        // Looper time moves 25 s ahead, between the real-time pumps; the platform must still hold
        // the first fix, since 30 s have not yet passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25))
        repeat(10) { JobSupport.pump(); Thread.sleep(50) }
        assertTrue(platformHas("alice", first))
        // Another 5 s brings the total to 25 + 5 = 30 s, and the second fix must then reach the
        // platform.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitUntil { platformHas("alice", second) }
        val service = JobSupport.service!!
        JobSupport.tearDown() // the service is destroyed: it no longer listens for fixes
        // The destroyed service must be gone from the shadow's registered location listeners.
        assertFalse(service in manager.locationUpdateListeners)
    }

    @Test fun onlyANewerOrMoreAccurateFixReplacesTheStoredOne() {
        val prefs = PrefsManager(app())
        val now = System.currentTimeMillis()
        val first = somewhere()
        // First fix: accuracy 5 m at now.
        prefs.setLocation(fix(first, now, 5f))
        prefs.setLocation(fix(somewhere(), now + 5_000, 50f)) // within 10 s and less accurate
        // The fix at +5 s with 50 m accuracy is rejected, so the first fix stays.
        assertEquals(first, prefs.latLng)
        val better = somewhere()
        prefs.setLocation(fix(better, now + 6_000, 3f))
        // The fix at +6 s with 3 m accuracy is better than 5 m, so it replaces the first.
        assertEquals(better, prefs.latLng)
        val later = somewhere()
        prefs.setLocation(fix(later, now + 20_000, 50f))
        // The fix at +20 s is 14 s after the stored one at +6 s, past the 10 s window, so it wins
        // even at 50 m accuracy.
        assertEquals(later, prefs.latLng)
    }

    @Test fun gpsOffOpensTheLocationSettings() {
        JobSupport.login("alice", "alice123")
        val manager = shadowOf(app().getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        JobSupport.openMain()
        // Drains every started activity until null and keeps their actions, since the settings
        // screen need not be the first one started.
        val started = generateSequence { shadowOf(app()).nextStartedActivity }.map(Intent::getAction).toList()
        assertTrue(started.toString(), android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS in started)
    }
}
