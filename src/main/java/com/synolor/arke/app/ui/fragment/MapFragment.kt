/*
 * Shows a self-refreshing Google map of user positions inside a fragment. The MapView is created
 * in onCreateView, and once the map is ready a coroutine draws the stored own position plus each
 * fetched location with both coordinates as icon markers, then schedules the next round 10 seconds
 * later. The options menu writes a team (0) or channel (1) filter into PrefsManager and restarts
 * the loop, whose single running coroutine is kept in job. Each fragment lifecycle callback is
 * forwarded to the MapView.
 */
package com.synolor.arke.app.ui.fragment

import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.synolor.arke.R
import com.synolor.arke.app.bean.LatLong
import com.synolor.arke.app.network.Repository
import com.synolor.arke.app.network.data
import com.synolor.arke.app.network.errorPrint
import com.synolor.arke.app.network.isOK
import com.synolor.arke.app.utils.MarkerIconGenerator
import com.synolor.arke.app.utils.PrefsManager
import com.synolor.arke.databinding.FragmentMapBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MapFragment : Fragment(), OnMapReadyCallback, GoogleMap.OnMarkerClickListener {

    private var _binding: FragmentMapBinding? = null
    /**
     * Throws if read before onCreateView has set _binding.
     */
    private val binding get() = _binding!!

    private var googleMap: GoogleMap? = null
    /**
     * Lazy so requireContext runs on the first marker draw, when the fragment is attached.
     */
    private val iconGenerator: MarkerIconGenerator by lazy { MarkerIconGenerator(requireContext()) }

    /**
     * Holds the current refresh coroutine; every restart cancels it first so only one loop draws
     * at a time.
     */
    var job: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        _binding = FragmentMapBinding.inflate(inflater, container, false)
        initView(savedInstanceState)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        registerForContextMenu(view)
    }

    private fun initView(savedInstanceState: Bundle?) {
        // The MapView needs onCreate before getMapAsync; onMapReady then arrives later through
        // this fragment.
        binding.mapView.onCreate(savedInstanceState)
        binding.mapView.getMapAsync(this)
    }

    /**
     * If the map is null, nothing is stored and no refresh loop starts.
     */
    override fun onMapReady(googleMap: GoogleMap?) {

        this.googleMap = googleMap
        googleMap?.apply {
            uiSettings.apply {
                isScrollGesturesEnabled = true
                isZoomControlsEnabled = true
                isZoomGesturesEnabled = true
                isMyLocationButtonEnabled = true
            }
            isTrafficEnabled = true

            // isFirst skips the initial delay and centers the camera on the own position.
            autoUpdateMap(true)
        }
    }

    /**
     * Each round optionally waits, draws the own marker, fetches locations, clears the map,
     * redraws everything, then calls itself without isFirst so later rounds wait 10 s and keep the
     * camera where the user left it.
     */
    private fun autoUpdateMap(isFirst: Boolean = false) {
        googleMap?.let { map ->
            job?.cancel()
            // Runs on the main thread and stops only when job is cancelled, as in onDestroy or
            // after a menu pick.
            job = CoroutineScope(Dispatchers.Main).launch {
                if (!isFirst) {
                    delay(10000L)
                }

                map.setOnMarkerClickListener(this@MapFragment)
                // When the fragment has no context the round draws nothing, but the loop still
                // reschedules below.
                context?.let {
                    PrefsManager(it).apply {

                        // 自己の現在地あればズームしてマーカー
                        latLng?.let { currentLatLong ->
                            if (isFirst) {
                                focusOn(map, currentLatLong)
                            }
                            // Drawn before the request so the own position shows while it is
                            // pending; map.clear below removes it, hence the redraw after.
                            mapMarker(map, currentLatLong, userName, true)
                        }

                        // Filter 1 sends currentChannelId; filter 0 or any other value sends -1.
                        val channelId = if (mapChannelFilter == 1) currentChannelId else -1
                        val result = Repository.getUserLocations(channelId)

                        // Cleared before the result is checked, so a failed request leaves the map
                        // empty until a later round succeeds.
                        map.clear()
                        if (result.isOK()) {
                            latLng?.let { currentLatLong ->
                                if (isFirst) {
                                    focusOn(map, currentLatLong)
                                }
                                mapMarker(map, currentLatLong, userName, true)
                            }

                            result.data().data.forEach { locationData ->
                                if (locationData.lat != null && locationData.lng != null) {
                                    val latLong = LatLong(
                                        locationData.lat!!.toDouble(),
                                        locationData.lng!!.toDouble()
                                    )
                                    // A missing display_name yields an icon with an empty label.
                                    mapMarker(map, latLong, locationData.display_name ?: "")
                                }
                            }
                        } else {
                            result.errorPrint()
                        }
                    }
                    // The call cancels this nearly finished job and stores the next one.
                    autoUpdateMap()
                }
            }
        }
    }

    /**
     * Callers here use the defaults: zoom 12, instant move.
     */
    private fun focusOn(map: GoogleMap, latLong: LatLong, zoom: Float = 12f, isAnim: Boolean = false) {
        if (isAnim) {
            map.animateCamera(
                mapCameraPosition(LatLng(latLong.lat, latLong.lng), zoom)
            )
        } else {
            map.moveCamera(
                mapCameraPosition(LatLng(latLong.lat, latLong.lng), zoom)
            )
        }
    }

    /**
     * The label is drawn into the icon bitmap rather than set as the marker title; isSelf picks
     * the Self icon style over Other.
     */
    private fun mapMarker(map: GoogleMap, latLong: LatLong, title: String = "", isSelf: Boolean = false): Marker =
        map.addMarker(
            MarkerOptions()
                .position(LatLng(latLong.lat, latLong.lng))
                .icon(
                    BitmapDescriptorFactory.fromBitmap(
                        iconGenerator.makeIcon(
                            title,
                            if (isSelf) MarkerIconGenerator.IconType.Self else MarkerIconGenerator.IconType.Other
                        )
                    )
                )
        )


    /**
     * Bearing and tilt 0 give a north-up, flat view at the given zoom.
     */
    private fun mapCameraPosition(latLng: LatLng, zoom: Float = 12f): CameraUpdate =
        newCameraPosition(
            CameraPosition.builder()
                .target(latLng)
                .zoom(zoom)
                .bearing(0f)
                .tilt(0f)
                .build()
        )

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_map, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // 0 checks the team item, 1 the channel item; any other value leaves both unchecked.
        val selectedChannelType = PrefsManager(context).mapChannelFilter
        for (index in 0 until menu.size()) {
            menu.getItem(index).apply {
                icon?.let {
                    // mutate keeps the white tint from spreading to other users of the same
                    // drawable.
                    it.mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
                }
                if (itemId == R.id.menu_team) {
                    isChecked = selectedChannelType == 0
                } else if (itemId == R.id.menu_channel) {
                    isChecked = selectedChannelType == 1
                }
            }
        }
        super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_team) {
            PrefsManager(context).mapChannelFilter = 0
        } else if (item.itemId == R.id.menu_channel) {
            PrefsManager(context).mapChannelFilter = 1
        }
        // Triggers onPrepareOptionsMenu so the check marks match the new filter.
        requireActivity().invalidateOptionsMenu()
        job?.cancel()
        // Restarts at once with isFirst so the new filter is fetched without the 10 s wait and the
        // camera recenters.
        autoUpdateMap(true)
        return super.onOptionsItemSelected(item)
    }

    override fun onStart() {
        binding.mapView.onStart()
        super.onStart()
    }

    override fun onResume() {
        binding.mapView.onResume()
        super.onResume()
    }

    override fun onPause() {
        binding.mapView.onPause()
        super.onPause()
    }

    override fun onStop() {
        binding.mapView.onStop()
        super.onStop()
    }

    override fun onDestroy() {
        binding.mapView.onDestroy()
        // Stops the refresh loop, which would otherwise keep running after the fragment is gone.
        job?.cancel()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        binding.mapView.onSaveInstanceState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onLowMemory() {
        binding.mapView.onLowMemory()
        super.onLowMemory()
    }

    override fun onMarkerClick(marker: Marker?): Boolean {
        // Returning false keeps the map's default click handling.
        return false
    }

}
