/*
 * Shows an osmdroid map with a marker for the user and markers for other users, and refreshes them
 * from Repository every 10 seconds while the fragment is alive. initView sets up the map and its
 * buttons and starts the refresh loop in autoUpdateMap, which places markers through mapMarker.
 * The channel filter, the offline toggle, the last zoom and the user's own location all live in
 * PrefsManager. The options menu writes those settings and restarts the loop, and onZoom saves
 * each new zoom so the next initView restores it.
 */
package com.synolor.arke.app.ui.fragment

import android.content.res.Resources
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.view.MenuCompat
import androidx.fragment.app.Fragment
import com.synolor.arke.R
import com.synolor.arke.app.bean.LatLong
import com.synolor.arke.app.network.Repository
import com.synolor.arke.app.network.data
import com.synolor.arke.app.network.errorPrint
import com.synolor.arke.app.network.isOK
import com.synolor.arke.app.utils.MarkerIconGenerator
import com.synolor.arke.app.utils.MarkerIconGenerator.IconType
import com.synolor.arke.app.utils.PrefsManager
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

class OsmFragment : Fragment(), MapListener {

    private val TAG = javaClass.name

    private var _binding: FragmentOsmBinding? = null
    private val binding get() = _binding!!
    /**
     * Holds the refresh coroutine that is running now. It is launched on its own CoroutineScope
     * rather than a lifecycle scope, so it keeps running until onDestroy or a menu choice cancels
     * it.
     */
    var job: Job? = null
    /**
     * Lazy, so requireContext runs only on the first mapMarker call. mapMarker has already
     * returned by then if the fragment has no activity.
     */
    private val iconGenerator by lazy {
        MarkerIconGenerator(requireContext())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this flag the fragment's options menu callbacks are not called.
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
     * Runs the whole setup again. The refresh loop restarts as a first run because autoUpdateMap
     * cancels the current job.
     */
    fun invalidate() {
        initView()
    }

    private fun initView() {
        // osmdroid sends this value as the User-Agent on tile requests, so it is set before the
        // tile source is assigned.
        Configuration.getInstance().userAgentValue = context?.packageName

        val map = binding.mapView
        map.setTileSource(TileSourceFactory.MAPNIK)
        map.setMultiTouchControls(true)
        map.addMapListener(this)
        map.zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
        val mapController = map.controller
        // onZoom compares the current zoom against these bounds to grey out the zoom buttons.
        map.minZoomLevel = 4.0
        map.maxZoomLevel = 20.0

        // Restores the saved zoom, and the saved centre if a location is stored; otherwise the map
        // keeps its default centre.
        map.context?.let {
            PrefsManager(it).apply {
                mapController.setZoom(mapZoom)
                latLng?.let {
                    mapController.setCenter(GeoPoint(it.lat, it.lng))
                }
            }
        }

        // Map controls
        binding.apply {
            mapZoomUp.setOnClickListener { map.controller.zoomIn() }
            mapZoomDown.setOnClickListener { map.controller.zoomOut() }
            // Does nothing when no location has been saved yet.
            mapFocusSelf.setOnClickListener {
                map.context?.let {
                    PrefsManager(it).apply {
                        latLng?.let {
                            map.controller.animateTo(GeoPoint(it.lat, it.lng))
                        }
                    }
                }
            }
        }

        autoUpdateMap(true)
    }

    /**
     * Each run reschedules itself by calling this again at the end, and job is cancelled and
     * reassigned on every call, so only one run is current and cancelling job stops it. The first
     * run fetches at once and later runs wait 10 seconds.
     */
    private fun autoUpdateMap(isFirst: Boolean = false) {
        binding.mapView?.let { map ->
            job?.cancel()
            job = CoroutineScope(Dispatchers.Main).launch {
                if (!isFirst)
                    delay(10_000)

                // If the map has no context, the run ends here without calling autoUpdateMap
                // again, so the loop stops.
                val prefs = PrefsManager(map.context ?: return@launch)

                prefs.latLng?.let {
                    if (isFirst) {
                        focusOn(map, it)
                    }
                    mapMarker(map, it, prefs.displayName, IconType.Self)
                }

                // A filter of 1 requests only the current channel; any other value, such as 0 for
                // the team option, passes -1.
                val channelId = if (prefs.mapChannelFilter == 1) {
                    prefs.currentChannelId
                } else {
                    -1
                }

                val res = Repository.getUserLocations(channelId)
                // Removes every overlay, including the self marker, so markers from earlier runs
                // do not pile up.
                map.overlays.clear()
                map.invalidate()

                if (res.isOK) {
                    prefs.latLng?.let {
                        if (isFirst) {
                            focusOn(map, it)
                        }
                        mapMarker(map, it, prefs.displayName, IconType.Self)
                    }

                    // Entries missing either coordinate are skipped, and a missing display name is
                    // drawn as an empty label.
                    res.data().data.forEach {
                        if (it.lat != null && it.lng != null)
                            mapMarker(map, LatLong(it.lat!!.toDouble(), it.lng!!.toDouble()), it.display_name ?: "")
                    }

                    val showOffline = prefs.mapShowOffline

                    // Offline users come from data_gray and are drawn only when the preference is
                    // on.
                    if (showOffline) {
                        res.data().data_gray.forEach {
                            if (it.lat != null && it.lng != null)
                                mapMarker(map, LatLong(it.lat!!.toDouble(), it.lng!!.toDouble()), it.display_name ?: "", IconType.Gray)
                        }
                    }
                } else {
                    res.errorPrint()
                }

                autoUpdateMap()
            }
        }
    }

    fun focusOn(map: MapView, me: LatLong) {
        map.controller.setCenter(GeoPoint(me.lat, me.lng))
    }

    /**
     * Returns without drawing when the fragment has no activity or the activity is destroyed, so
     * late coroutine runs do not touch a dead UI.
     */
    fun mapMarker(map: MapView?, latLng: LatLong, userName: String, iconType: IconType = IconType.Other) {
        val activity = activity ?: return
        if (activity.isDestroyed) return

        if (map == null) {
            return
        }

        val marker = Marker(map)
        marker.position = GeoPoint(latLng.lat, latLng.lng)
        // The bottom centre of the icon sits on the position, so the marker points at the spot.
        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
        marker.icon = Resources.getSystem().let {
            BitmapDrawable(it, iconGenerator.makeIcon(userName, iconType))
        }
        // With no info window, tapping a marker opens no bubble.
        marker.infoWindow = null

        map.overlays.add(marker)
    }

    // Options menu

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_map, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu);
        MenuCompat.setGroupDividerEnabled(menu, true);

        val prefs = PrefsManager(context)

        val channelFilter = prefs.mapChannelFilter

        // Tints every icon white and sets the check marks from the stored preferences. Because of
        // this, invalidateOptionsMenu is enough to refresh their state.
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)

            item.icon?.let {
                it.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
            }

            when (item.itemId) {
                R.id.menu_team -> {
                    item.isChecked = channelFilter == 0
                }

                R.id.menu_channel -> {
                    item.isChecked = channelFilter == 1
                }

                R.id.menu_show_offline -> {
                    val show = prefs.mapShowOffline

                    item.isChecked = show
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val prefs = PrefsManager(context)

        // Team and channel set filter 0 and 1, and onPrepareOptionsMenu checks whichever one is
        // stored. The offline item flips the stored flag.
        when (item.itemId) {
            R.id.menu_team -> {
                prefs.mapChannelFilter = 0
            }

            R.id.menu_channel -> {
                prefs.mapChannelFilter = 1
            }

            R.id.menu_show_offline -> {
                val offline = prefs.mapShowOffline

                if (offline) {
                    item.isChecked = false
                    prefs.mapShowOffline = false
                } else {
                    item.isChecked = true
                    prefs.mapShowOffline = true
                }
            }
        }

        requireActivity().invalidateOptionsMenu()
        job?.cancel()
        // The loop restarts as a first run, so the new filter is fetched at once instead of after
        // 10 seconds, and the map recentres on the user.
        autoUpdateMap(true)

        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        // osmdroid's MapView needs these lifecycle calls forwarded to it.
        binding.mapView.onResume()

        super.onResume()
    }

    override fun onPause() {
        binding.mapView.onPause()

        super.onPause()
    }

    override fun onDestroy() {
        // The coroutine is not tied to the fragment lifecycle, so it must be cancelled here or it
        // keeps rescheduling itself.
        job?.cancel()

        super.onDestroy()
    }

    override fun onDetach() {
        binding.mapView.onDetach()
        super.onDetach()
    }

    override fun onZoom(event: ZoomEvent?): Boolean {
        event?.let { _ ->
            val zoom = event.zoomLevel
            // Saved so the next initView opens at this zoom.
            PrefsManager(context).mapZoom = zoom

            binding.mapView.let { map ->
                binding.mapZoomUp.setBackgroundColor(if (zoom == map.maxZoomLevel) Color.GRAY else Color.WHITE)
                binding.mapZoomDown.setBackgroundColor(if (zoom == map.minZoomLevel) Color.GRAY else Color.WHITE)
            }
        }

        return true
    }

    override fun onScroll(event: ScrollEvent?): Boolean {
        // Returning false leaves scroll events unconsumed.
        return false
    }
}
