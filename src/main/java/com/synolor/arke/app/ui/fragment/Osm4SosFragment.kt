/*
 * Shows an osmdroid OpenStreetMap view with a marker for the current user and markers for every
 * SOS entry returned by Repository.getUserLocations, then refreshes them on a ten-second loop.
 * initView reads the saved zoom and position from PrefsManager, wires the zoom and focus buttons,
 * and starts autoUpdateMap. Each autoUpdateMap run launches a coroutine that clears and redraws
 * the overlays through mapMarker, then calls autoUpdateMap again to schedule the next run. job
 * always holds the newest run, and onDestroy cancels it. Zoom changes reported through MapListener
 * are written back to preferences, and the options menu silences the looping SOS sound.
 */
package com.synolor.arke.app.ui.fragment

import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.synolor.arke.R
import com.synolor.arke.app.bean.LatLong
import com.synolor.arke.app.network.Repository
import com.synolor.arke.app.network.data
import com.synolor.arke.app.network.errorPrint
import com.synolor.arke.app.network.isOK
import com.synolor.arke.app.utils.LauUtil
import com.synolor.arke.app.utils.MarkerIconGenerator
import com.synolor.arke.app.utils.PrefsManager
import com.synolor.arke.app.utils.toast
import com.synolor.arke.databinding.FragmentOsmBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.osmdroid.config.Configuration
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

class Osm4SosFragment : Fragment(), MapListener {

    private val TAG = javaClass.name

    private var _binding: FragmentOsmBinding? = null
    /**
     * Throws if read before onCreateView has assigned _binding.
     */
    private val binding get() = _binding!!

    /**
     * Newest auto-update coroutine; autoUpdateMap cancels it before replacing it, and onDestroy
     * cancels it.
     */
    var job: Job? = null
    /**
     * Reloaded from PrefsManager on every initView call.
     */
    var sos = ""

    /**
     * Lazy because requireContext throws until the fragment is attached; it is first used when
     * mapMarker runs.
     */
    private val iconGenerator by lazy {
        MarkerIconGenerator(requireContext())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
        // fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentOsmBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        registerForContextMenu(view)
        initView()
    }

    /**
     * Re-runs the whole setup, so the refresh restarts at once with first = true; autoUpdateMap
     * cancels the running job.
     */
    fun invalidate() {
        initView()
    }

    private fun initView() {
        //latest sos users
        context?.let {
            val prefsManager = PrefsManager(it)
            sos = prefsManager.sosReceivedUsersStrWithoutSuffix
        }
        // osmdroid sends this value as the HTTP user agent when it fetches tiles, so it is set
        // before tiles load.
        Configuration.getInstance().userAgentValue = context?.packageName
        val map = binding.mapView
        map.setTileSource(TileSourceFactory.MAPNIK)
        map.setMultiTouchControls(true)
        map.addMapListener(this)
        map.zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
        val mapController = map.controller

        // onZoom compares against these bounds to grey out the zoom buttons.
        map.minZoomLevel = 4.0
        map.maxZoomLevel = 20.0
        map.context?.let { ctx ->
            val prefsManager = PrefsManager(ctx)
            // Restores the level that onZoom last saved, so zoom survives recreation.
            val zoomLevel = prefsManager.getMapZoom()
            mapController.setZoom(zoomLevel)
            val me = prefsManager.getLatLng()
            me?.let {
                val geoPoint = GeoPoint(it.lat, it.lng)
                mapController.setCenter(geoPoint)
            }
        }

        binding.mapZoomUp.setOnClickListener {
            map.controller.zoomIn()
        }

        binding.mapZoomDown.setOnClickListener {
            map.controller.zoomOut()
        }

        // Recentres with animation on the saved location; does nothing if no location is stored.
        binding.mapFocusSelf.setOnClickListener {
            map.context?.let {
                val prefsManager = PrefsManager(it)
                prefsManager.getLatLng()?.let { latLng ->
                    map.controller.animateTo(
                        GeoPoint(latLng.lat, latLng.lng)
                    )
                }
            }
        }

        // The first run skips the ten-second wait and centres the map on the user.
        autoUpdateMap(true)
    }

    /**
     * Each run redraws the markers, then calls itself with first = false, so later runs wait ten
     * seconds first. That forms a loop that ends only on cancellation or when the map context
     * becomes null.
     */
    private fun autoUpdateMap(first: Boolean = false) {
        val map = binding.mapView
        map?.let {
            // Runs on the main thread because it touches MapView overlays. Only the newest run is
            // kept in job; an older one still running is cancelled.
            job?.cancel()
            job = CoroutineScope(Dispatchers.Main).launch {
                if (!first) {
                    // The wait is inside the coroutine, so cancelling job during it stops the loop
                    // before any redraw.
                    delay(10 * 1000)//10 seconds
                }
                it.context?.let { ctx ->
                    val prefsManager = PrefsManager(ctx)

                    //show self always
                    prefsManager.getLatLng()?.let { latLng ->
                        if (first) focusOn(it, latLng)
                        // Drawn before the network call so the user's own marker is visible while
                        // the request is pending.
                        mapMarker(
                            it,
                            latLng,
                            prefsManager.getDisplayName(),
                            true
                        )
                    }

                    val response = Repository.getUserLocations(-1, "")

                    // This also removes the marker added above, which is why the self marker is
                    // added again on success. On failure the map shows no markers until a later
                    // run succeeds.
                    map.overlays.clear()
                    map.invalidate()
                    if (response.isOK) {

                        prefsManager.getLatLng()?.let { latLng ->
                            if (first) focusOn(it, latLng)
                            mapMarker(
                                it,
                                latLng,
                                prefsManager.getDisplayName(),
                                true
                            )
                        }

                        //display sos users
                        response.data().data_sos.forEach { location ->
                            if (location.lat != null && location.lng != null) {
                                // Entries lacking either coordinate are skipped; a missing name
                                // gives a marker labelled with an empty string.
                                mapMarker(
                                    it,
                                    LatLong(
                                        location.lat!!.toDouble(),
                                        location.lng!!.toDouble()
                                    ),
                                    location.display_name ?: "")
                            }
                        }
                    } else {
                        // Only logs; the loop still reschedules below.
                        response.errorPrint()
                    }
                    // Reached on success and on failure alike, so one failed request does not stop
                    // the polling.
                    autoUpdateMap()
                }
            }
        }
    }

    /**
     * Jumps to the point without animation, unlike the focus button.
     */
    private fun focusOn(mapView: MapView, me: LatLong) {
        mapView.controller.setCenter(
            GeoPoint(me.lat, me.lng)
        )
    }

    /**
     * Adds nothing once the activity is gone or destroyed, or when mapView is null. This guards
     * late coroutine runs after the screen has closed. isSelf selects the Self icon style, and
     * every other marker uses the Sos style.
     */
    fun mapMarker(
        mapView: MapView?,
        latLng: LatLong,
        userName: String,
        isSelf: Boolean = false) {
        //add marker
        if (activity != null && activity?.isDestroyed?.not() == true && mapView != null) {
            val marker = Marker(mapView)
            marker.position = GeoPoint(latLng.lat, latLng.lng)
            marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
            // The generated bitmap is wrapped with system resources, so the system display density
            // is used.
            marker.icon = BitmapDrawable(Resources.getSystem(),
                iconGenerator.makeIcon(userName,
                    if (isSelf) MarkerIconGenerator.IconType.Self
                    else MarkerIconGenerator.IconType.Sos
                ))
            // A null info window means tapping the marker opens no popup bubble.
            marker.infoWindow = null
            mapView.overlays?.add(marker)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_osm4sos, menu)
    }

    /**
     * The icon shows whether the other-user SOS sound flag is on: audio when playing, muted
     * otherwise.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        val menuStop = menu.findItem(R.id.menu_sos_stop)
        context?.let {
            menuStop.setIcon(
                if (PrefsManager(it).isOtherSosSoundStart())
                     R.drawable.ic_action_audio
                else R.drawable.ic_action_audio_muted
            )
        }
    }

    /**
     * The stop item clears the flag and stops the looping R.raw.sos ring only if the flag was on,
     * but the toast appears either way. invalidateOptionsMenu then makes onPrepareOptionsMenu
     * refresh the icon.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        context?.let {
            if (item.itemId == R.id.menu_sos_stop) {
                if (PrefsManager(it).isOtherSosSoundStart()) {
                    PrefsManager(it).setOtherSosSoundStart(false)
                    LauUtil.stopLoopRing(it, R.raw.sos)
                }
                toast(getString(R.string.ignore_this_sound))
            }
        }
        requireActivity().invalidateOptionsMenu()
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        // osmdroid's MapView needs these lifecycle calls passed on to resume and pause its tile
        // loading.
        binding.mapView.onResume()
        super.onResume()
    }

    override fun onPause() {
        binding.mapView.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        // onPause does not cancel job, so polling keeps running while the fragment is paused.
        job?.cancel()
        super.onDestroy()
    }

    override fun onDetach() {
        binding.mapView.onDetach()
        super.onDetach()
    }

    override fun onScroll(event: ScrollEvent?): Boolean {
        // Returning false leaves scroll events unconsumed.
        return false
    }

    /**
     * Saves each new zoom level and greys a button at its limit. For example, at zoom 20.0 (the
     * max) the up button turns gray and the down button stays white. The comparison is exact, so
     * only a level equal to the bound greys a button.
     */
    override fun onZoom(event: ZoomEvent?): Boolean {
        if (event != null) {
            val zoomLevel = event.zoomLevel
            val prefsManager = PrefsManager(context)
            prefsManager.setMapZoom(zoomLevel)

            binding.mapView.let {
                binding.mapZoomUp.setBackgroundColor(
                    if (zoomLevel == it.maxZoomLevel) Color.GRAY else Color.WHITE
                )
                binding.mapZoomDown.setBackgroundColor(
                    if (zoomLevel == it.minZoomLevel) Color.GRAY else Color.WHITE
                )
            }
        }
        return true
    }
}
