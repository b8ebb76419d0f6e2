/*
 * Shows units, a recorded track, or geozones and points of interest on an osmdroid map, and acts
 * as the MapView that MapPresenterImpl calls back into. onCreate builds the base tile layer, the
 * overlays and the toolbar toggles whose state lives in MainPrefs, then asks the presenter to sync
 * units. onStart reads the parentActivity extra to choose what else to load. The presenter's
 * results arrive through showUnits, showMessages, showGeoItems and showGeoItem, which hand off to
 * updateUnitMarker, drawTrack, addZone and addPoi. The activity's intent also holds state: the
 * session, the time range, the track style, and the isBoundingBox flag that limits the first
 * auto-zoom.
 */
package com.selrivio.trackingm.engine.ui.activity

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.location.Location
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.View

import com.lorvizo.trackingm.core.helpers.StopsHelper
import com.lorvizo.trackingm.core.helpers.TripsHelper
import com.lorvizo.trackingm.core.mvp.model.data.GeoItem
import com.lorvizo.trackingm.core.mvp.model.data.Message
import com.lorvizo.trackingm.core.mvp.model.data.Session
import com.lorvizo.trackingm.core.mvp.model.data.Unit
import com.lorvizo.trackingm.core.mvp.presenter.MapPresenter
import com.lorvizo.trackingm.core.mvp.presenter.MapPresenterImpl
import com.lorvizo.trackingm.core.mvp.view.MapView
import com.selrivio.trackingm.engine.MainPrefs
import com.selrivio.trackingm.engine.R
import com.selrivio.trackingm.engine.map.Geozone
import com.selrivio.trackingm.engine.map.MarkerOverlay
import com.selrivio.trackingm.engine.map.ParkingMarkersClusterer
import com.selrivio.trackingm.engine.map.UnitInfoWindow
import com.selrivio.trackingm.engine.map.UnitMarker
import com.selrivio.trackingm.engine.map.UnitMarkersClusterer
import com.selrivio.trackingm.engine.map.overlay.YandexTilesOverlay
import com.selrivio.trackingm.engine.map.tilesource.GoogleMapProvider
import com.selrivio.trackingm.engine.map.tilesource.NavitelProvider
import com.selrivio.trackingm.engine.map.tilesource.TwoGisProvider
import com.selrivio.trackingm.engine.map.tilesource.VisicomProvider
import com.selrivio.trackingm.engine.map.tilesource.WikimapiaProvider
import com.selrivio.trackingm.engine.map.tilesource.YandexMapProvider
import com.selrivio.trackingm.engine.utils.Utils
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import kotlinx.android.synthetic.main.activity_map.*

import org.osmdroid.tileprovider.MapTileProviderBasic
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBoxE6
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.OverlayItem
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.views.overlay.TilesOverlay
import org.osmdroid.views.overlay.infowindow.InfoWindow
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class MapActivity : BaseActivity<MapPresenter>(), MapView {

    private val logger: Logger = LoggerFactory.getLogger(MapActivity::class.java)

    /**
     * Keyed by unit id, so each refresh from the presenter moves the existing marker instead of
     * adding a second one. removeAllMarkers clears it together with the clustering layer.
     */
    private val markersMap = hashMapOf<String, UnitMarker>()

    /**
     * Every Geozone polygon added by addZone is kept here, so the geozone toggle can change their
     * visibility and removeAllZones can take them off the map.
     */
    private val zonesLayer = arrayListOf<Geozone>()
    /**
     * Tile provider of the traffic layer only. setMapType builds its own local provider for the
     * base tiles, so this field is the one onDestroy detaches.
     */
    private var tileProvider: MapTileProviderBasic? = null;
    private var trafficTilesOverlay: TilesOverlay? = null;

    /**
     * A single polyline that drawTrack reuses for every track, replacing its points on each call.
     */
    private var pathOverlay: Polyline? = null

    private var parkingMarkers: ParkingMarkersClusterer? = null
    private var stopMarkers: ParkingMarkersClusterer? = null
    /**
     * Clustering layer that owns the UnitMarker instances. removeAllMarkers relies on it being
     * non-null, which holds once onCreate has run.
     */
    private var markersLayer: UnitMarkersClusterer? = null
    private var poisLayer: MarkerOverlay<OverlayItem>? = null

    /**
     * Created in onCreate, then added to or removed from the overlays by the my_location button,
     * onStart and onStop according to MainPrefs.shoMyPosition.
     */
    private var myLocationOverlay: MyLocationNewOverlay? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map)
        setSupportActionBar(toolbar)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        // The presenter is created before the map is set up, but its first request, onSyncUnits,
        // is made only at the end of onCreate, when every overlay its callbacks use already
        // exists.
        presenter = MapPresenterImpl(this, this)

        mapView.setMultiTouchControls(true)
        mapView.setMinZoomLevel(1)
        mapView.setMaxZoomLevel(17)
        mapView.getController().setZoom(1)

        // The four map types named here are the same ones that setMapType draws with a different
        // overlay class. Their tiles are left unscaled, while every other type has its tiles
        // scaled to the screen density.
        if (MainPrefs.mapType == "yandex_standard" || MainPrefs.mapType == "yandex_satellite" || MainPrefs.mapType == "yandex_hybrid" || MainPrefs.mapType == "yandex_people") {
            mapView.setTilesScaledToDpi(false)
        } else {
            mapView.setTilesScaledToDpi(true)
        }

        // Installs the base tile layer for the stored type. A type with no branch in setMapType
        // keeps the default tile source.
        setMapType(MainPrefs.mapType)

        // close all info windows on map touched
        mapView.setOnTouchListener { v, event ->
            InfoWindow.closeAllInfoWindowsOn(mapView)
            // Returning false leaves the touch event unconsumed, so panning and pinch zoom still
            // reach the map after the info windows close.
            false
        }

        parkingMarkers = ParkingMarkersClusterer(this)
        stopMarkers = ParkingMarkersClusterer(this)
        pathOverlay = Polyline(this)
        // osmdroid draws overlays in list order, so the track and parking markers added here lie
        // beneath the unit markers and POIs added after them. Zones, traffic and my-location
        // overlays are added later and so are drawn above all of these.
        mapView.getOverlays().add(pathOverlay)
        mapView.getOverlays().add(parkingMarkers)
        mapView.getOverlays().add(stopMarkers)

        poisLayer = MarkerOverlay(this, ArrayList<OverlayItem>(), null)
        // In Kotlin 0xffff0000 is a Long literal, so toInt() is needed to pass it as an Int colour
        // with the same bits.
        poisLayer?.setTextColor(0xffff0000.toInt())
        // The text size is given in pixels: 14 scaled by density, for example 28 px on a screen
        // with density 2.0.
        poisLayer?.setTextSize(14 * resources.displayMetrics.density)

        myLocationOverlay = MyLocationNewOverlay(mapView)

        markersLayer = UnitMarkersClusterer(this, Marker.OnMarkerClickListener { marker, mapView -> false })
        markersLayer?.setIcon(BitmapFactory.decodeResource(resources, R.drawable.marker_cluster)) //UNIT CLUSTERS
        mapView.getOverlays().add(markersLayer)
        mapView.getOverlays().add(poisLayer)

        zoom_in.setOnClickListener({ mapView.getController().zoomIn() })

        zoom_out.setOnClickListener({ mapView.getController().zoomOut() })

        // The click flips the stored flag first, then mirrors it in the button and in the overlay
        // list, so later reads of MainPrefs see the new choice.
        traffic.status = MainPrefs.trafficSwitch
        traffic.setOnClickListener {
            MainPrefs.trafficSwitch = !MainPrefs.trafficSwitch
            traffic.status = MainPrefs.trafficSwitch
            if (MainPrefs.trafficSwitch) {
                // trafficTilesOverlay is built near the end of onCreate. A click can only come
                // after onCreate returns, so the overlay is set by then.
                mapView.getOverlays().add(trafficTilesOverlay);
            } else if (!MainPrefs.trafficSwitch) {
                mapView.getOverlays().remove(trafficTilesOverlay);
            }
            mapView.invalidate()
        }

        geozone.status = MainPrefs.showGeofencies
        geozone.setOnClickListener {
            MainPrefs.showGeofencies = !MainPrefs.showGeofencies
            // This only changes zones already added. Zones added later take the flag through
            // addZone's show argument.
            visibleZones(MainPrefs.showGeofencies)
        }

        poi.status = MainPrefs.showPois
        poi.setOnClickListener {
            MainPrefs.showPois = !MainPrefs.showPois
            // The POI layer is enabled or disabled as a whole rather than item by item.
            visiblePois(MainPrefs.showPois)
        }

        my_location.setOnClickListener {
            // onStart runs the same enable steps and onStop the same disable steps, both keyed on
            // this flag. The overlay is therefore present only while the activity is started and
            // the flag is set.
            MainPrefs.shoMyPosition = !MainPrefs.shoMyPosition
            if (MainPrefs.shoMyPosition) {
                myLocationOverlay?.enableMyLocation()
                myLocationOverlay?.enableFollowLocation()
                myLocationOverlay?.setDrawAccuracyEnabled(true)
                mapView.getOverlays().add(myLocationOverlay)
            } else {
                myLocationOverlay?.disableFollowLocation()
                myLocationOverlay?.disableMyLocation()
                myLocationOverlay?.setDrawAccuracyEnabled(false)
                mapView.getOverlayManager().remove(myLocationOverlay)
            }
        }

        // A separate tile provider draws traffic tiles as an overlay on the base map. Its
        // transparent loading background keeps the base tiles visible while traffic tiles load.
        val tileSource = GoogleMapProvider("GoogleTrafficProvider", GoogleMapProvider.TRAFFIC);
        tileProvider = MapTileProviderBasic(this);
        tileProvider?.setTileSource(tileSource);
        // Sharing the map's completion handler makes the map redraw when a traffic tile arrives.
        tileProvider?.setTileRequestCompleteHandler(mapView.getTileRequestCompleteHandler());
        trafficTilesOverlay = TilesOverlay(tileProvider, this)
        trafficTilesOverlay?.setLoadingBackgroundColor(Color.TRANSPARENT)
        if (MainPrefs.trafficSwitch) {
            mapView.getOverlays().add(trafficTilesOverlay);
        }
        presenter?.onSyncUnits()
    }

    override fun onStart() {
        super.onStart()

        logger.debug("MyPosition =>" + MainPrefs.shoMyPosition)
        if (MainPrefs.shoMyPosition) {
            myLocationOverlay?.enableMyLocation()
            myLocationOverlay?.enableFollowLocation()
            myLocationOverlay?.setDrawAccuracyEnabled(true)
            mapView.getOverlays().add(myLocationOverlay)
        }

        // The caller's parentActivity extra picks what to show besides the units: one unit centred
        // at zoom 15, a track for the time range, or geo items. Any other value adds nothing. This
        // runs on every start, so returning to the activity loads the track or geo items again.
        val parentActivity = intent.getStringExtra("parentActivity")
        when (parentActivity) {
            "unitInfo" -> {
                val unit = intent.getParcelableExtra<Unit>("unit")
                // updateUnitMarker reuses the unit's marker if onSyncUnits has already placed it.
                updateUnitMarker(unit)

                mapView.getController().setZoom(15)
                mapView.getController().setCenter(GeoPoint(unit.lat.toDouble(), unit.lon.toDouble()))
                mapView.invalidate()
            }
            "track" -> {
                presenter?.onLoadMessages()
            }
            "geoItems" -> {
                presenter?.onLoadGeoItem()
            }
        }
    }

    /**
     * Mirrors onStart: location updates stop while the activity is not visible, but the flag is
     * kept so that onStart turns them on again.
     */
    override fun onStop() {
        if (MainPrefs.shoMyPosition) {
            myLocationOverlay?.disableFollowLocation()
            myLocationOverlay?.disableMyLocation()
            myLocationOverlay?.setDrawAccuracyEnabled(false)
            mapView.getOverlayManager().remove(myLocationOverlay)
        }
        super.onStop()
    }

    override fun onDestroy() {
        // These run before super.onDestroy, while mapView and the layers still exist.
        removeAllMarkers()
        removeAllZones()
        removeAllPois()
        // The map detaches only the overlays in its list, so the traffic tiles are detached here
        // whether shown or not; a second detach does nothing.
        tileProvider?.detach()
        super.onDestroy()
    }

    /**
     * Through these getters the presenter reads server and login settings from MainPrefs, and the
     * session and time range from the launching intent.
     */
    override fun getServerDns(): String = MainPrefs.serverDns
    override fun getServerType(): String = MainPrefs.serverType
    override fun getLogin(): String = MainPrefs.login
    override fun getPassword(): String = MainPrefs.password
    override fun getSession(): Session = intent.getParcelableExtra<Session>("session")
    override fun getUnitsIds(): Set<String> = MainPrefs.showUnits
    override fun getTimeOut(): Int = MainPrefs.refreshInterval
    override fun isAutoRefresh(): Boolean = MainPrefs.automaticUpdate
    /**
     * A missing time extra gives 0.
     */
    override fun getTimeFrom(): Long = intent.getLongExtra("timeFrom", 0)
    override fun getTimeTo(): Long = intent.getLongExtra("timeTo", 0)

    override fun showMessages(messages: List<Message>) {
        // Track colour and width come from the launching intent. A missing extra gives 0 for each.
        drawTrack(messages, intent.getIntExtra("trackColor", 0), intent.getIntExtra("trackWidth", 0).toFloat())
    }

    override fun showUnits(results: List<Unit>) {
        logger.debug("UNITS: " + results.size)
        val points = arrayListOf<GeoPoint>()
        for (unit in results) {
            updateUnitMarker(unit)
            points.add(GeoPoint(unit.lat.toDouble(), unit.lon.toDouble()))
        }
        // Only the first unit list zooms the map to fit all units. The flag is then written into
        // the activity's intent, so later refreshes leave the user's view alone.
        if (!intent.getBooleanExtra("isBoundingBox", false)) {
            mapView.zoomToBoundingBox(BoundingBoxE6.fromGeoPoints(points), false)
            mapView.zoomToBoundingBox(BoundingBoxE6.fromGeoPoints(points), false)
            intent.putExtra("isBoundingBox", true)
        }
        mapView.invalidate()
    }

    override fun getGeoItemId(): Long = intent.getLongExtra("geozoneId", 0)

    /**
     * Zooms to fit the item's points but does not draw the item itself.
     */
    override fun showGeoItem(geoItem: GeoItem) {
        val geoPoints = arrayListOf<GeoPoint>()

        for (p in geoItem.points) {
            geoPoints.add(GeoPoint(p.lat.toDouble(), p.lon.toDouble()))
        }

        mapView.zoomToBoundingBox(BoundingBoxE6.fromGeoPoints(geoPoints), false)
        mapView.zoomToBoundingBox(BoundingBoxE6.fromGeoPoints(geoPoints), false)
    }

    /**
     * Items of any other type are ignored. Zones take the stored geozone flag as they are created,
     * and the POI layer's visibility is re-applied after all POIs are added.
     */
    override fun showGeoItems(results: List<GeoItem>) {
        logger.debug("GeoItems: " + results.size)

        for (geoItem in results) {
            when (geoItem.type) {
                "poi" -> addPoi(geoItem)
                "zone" -> addZone(geoItem, MainPrefs.showGeofencies)
            }
        }
        visiblePois(MainPrefs.showPois)
    }

    override fun showError(error: String) {
        makeToast(error)
    }

    override fun showInvalidSession() {
        // Asks the presenter to obtain a new session.
        presenter?.onRestoreSession()
    }

    override fun showRestoreSession(session: Session) {
        // Storing the session in the intent makes getSession, and the unit-info launches in
        // ShowUnitInfoActivity, use the new session from now on.
        intent.putExtra("session", session)
        makeToast(getString(R.string.session_restore))
    }

    /**
     * Creates the unit's marker the first time the unit is seen and updates it afterwards. The
     * info window and the icon load are replaced on every call, so both reflect the latest unit
     * data.
     */
    fun updateUnitMarker(unit: Unit) {
        logger.debug("UNIT: " + unit)
        val geoPoint = GeoPoint(unit.lat.toDouble(), unit.lon.toDouble())
        var marker = markersMap[unit.id]
        if (marker == null) {
            marker = UnitMarker(mapView)
            markersLayer?.add(marker)
            markersMap[unit.id] = marker
        }
        marker.setRelatedObject(unit)
        // unit.time is taken as seconds and scaled to milliseconds for getUnitTitleColor. A time
        // of 0 stays 0 and picks the no-contact colour.
        marker.setTitle(unit.name, getUnitTitleColor(unit.time.toLong() * 1000))
        marker.setPosition(geoPoint)
        // A new info window is built each time, so its click listener opens UnitInfoActivity with
        // this unit.
        marker.setInfoWindow(UnitInfoWindow(R.layout.unit_info_window, mapView, ShowUnitInfoActivity(this, unit)))
        marker.setRelatedObject(unit)
        // Picasso holds its target only weakly, so the marker keeps it while the icon loads.
        val target = UploadBitmapListener(this, mapView, marker)
        marker.data = target
        // The icon URL goes through Utils.fixIconUrl and is resized to the icon dimensions. The
        // target then draws the final icon.
        Picasso.with(this)
                .load(Utils.fixIconUrl(unit.icon))
                .placeholder(R.drawable.default_car)
                .resizeDimen(R.dimen.icon_width, R.dimen.icon_height)
                .centerCrop()
                .into(target)
    }

    /**
     * Picks the title colour from the age of the last message in milliseconds. For example, 10
     * minutes ago gives green, 30 minutes gives the yelow colour and 2 hours gives red. Each
     * boundary belongs to the lower band: exactly 15 minutes is still green and exactly 60 minutes
     * is still yelow.
     */
    fun getUnitTitleColor(time: Long): Int {
        return if (time == 0L) { // не было связи
            mapView.context.resources.getColor(R.color.colorAccent)
        } else {
            val lastCheck = System.currentTimeMillis() - time
            if (lastCheck <= 15 * 60 * 1000) {
                mapView.context.resources.getColor(R.color.green)
            } else if (lastCheck > 15 * 60 * 1000 && lastCheck <= 60 * 60 * 1000) {
                mapView.context.resources.getColor(R.color.yelow)
            } else if (lastCheck > 60 * 60 * 1000) {
                mapView.context.resources.getColor(R.color.red)
            } else {
                mapView.context.resources.getColor(R.color.black)
            }
        }
    }

    /**
     * Builds a fresh provider and tiles overlay for the base map and installs them in place of the
     * map's current tiles overlay.
     */
    fun setMapType(type: String) {

        println("!!!!!!!!! MAP TYPE: " + type)
        // This local provider is distinct from the traffic tileProvider field.
        val tileProvider = MapTileProviderBasic(this);
        tileProvider.setTileRequestCompleteHandler(mapView.getTileRequestCompleteHandler());
        // The default source is set first, so a type with no branch below still shows these tiles.
        tileProvider.setTileSource(TileSourceFactory.MAPNIK);
        var osmTilesOverlay = TilesOverlay(tileProvider, this);
        mapView.setMaxZoomLevel(17)
        // Each branch only swaps the tile source, except the last four, which also swap in a
        // different overlay class.
        when (type) {
            "mapnik" -> tileProvider.setTileSource(TileSourceFactory.MAPNIK)
            "wikimapia" -> tileProvider.setTileSource(WikimapiaProvider())
            "visicom" -> tileProvider.setTileSource(VisicomProvider())
            "twogis" -> tileProvider.setTileSource(TwoGisProvider())
            "navitel" -> tileProvider.setTileSource(NavitelProvider())
            "gurtam_pro" -> tileProvider.setTileSource(TileSourceFactory.MAPNIK)
            "gurtam_hosting" -> tileProvider.setTileSource(TileSourceFactory.MAPNIK)
            "google_standard" -> tileProvider.setTileSource(GoogleMapProvider("GoogleMapStandard", GoogleMapProvider.STANDARD))
            "google_satellite" -> tileProvider.setTileSource(GoogleMapProvider("GoogleMapSatellite", GoogleMapProvider.SATELLITE))
            "yandex_standard" -> {
                osmTilesOverlay = YandexTilesOverlay(tileProvider, this)
                tileProvider.setTileSource(YandexMapProvider("YandexStandard", YandexMapProvider.STANDARD))
            }
            "yandex_satellite" -> {
                osmTilesOverlay = YandexTilesOverlay(tileProvider, this)
                tileProvider.setTileSource(YandexMapProvider("YandexSatellite", YandexMapProvider.SATELLITE))
            }
            "yandex_hybrid" -> {
                osmTilesOverlay = YandexTilesOverlay(tileProvider, this)
                tileProvider.setTileSource(YandexMapProvider("YandexSatellite", YandexMapProvider.SATELLITE))
            }
            "yandex_people" -> {
                osmTilesOverlay = YandexTilesOverlay(tileProvider, this)
                tileProvider.setTileSource(YandexMapProvider("YandexPeople", YandexMapProvider.PEOPLE))
            }
        }

        // This replaces the base layer rather than adding to the overlay list, so the base map
        // stays beneath every other overlay.
        mapView.getOverlayManager().setTilesOverlay(osmTilesOverlay);

    }

    /**
     * Changes only zones already in zonesLayer. Invalidating makes the change visible at once.
     */
    fun visibleZones(visible: Boolean) {
        for (item in zonesLayer) {
            item.setVisible(visible)
        }
        mapView.invalidate()
    }

    fun visiblePois(visible: Boolean) {
        poisLayer?.setEnabled(visible);
        mapView.invalidate()
    }

    /**
     * Builds a Geozone from the item's points and adds it both to the map and to zonesLayer,
     * hidden or shown according to show.
     */
    fun addZone(geoItem: GeoItem, show: Boolean) {
        try {
            logger.debug("ADD ZONE => " + geoItem)
            val polygon = Geozone(this)
            polygon.setTitle(geoItem.name)
            polygon.setTextColor(-0x10000)
            polygon.setTextSize(14 * resources.displayMetrics.density)
            polygon.setStrokeColor(-0x1000000)
            // As at the POI text colour, toInt() keeps the bits of a literal that is too large for
            // Int.
            polygon.setFillColor(0x88197B30.toInt())
            polygon.setStrokeWidth(5.0f)
            polygon.setVisible(show)

            // Two or more points form the polygon outline in order. One point becomes a circle
            // around it, with the item's radius in metres or 500 when the radius is null. With no
            // points the zone is still added, but without any shape.
            if (geoItem.points.size > 1) {
                val points = arrayListOf<GeoPoint>()

                for (i in 0..geoItem.points.size - 1) {
                    val point = geoItem.points[i]
                    points.add(GeoPoint(point.lat.toDouble(), point.lon.toDouble()))
                }

                polygon.setPoints(points)

            } else if (geoItem.points.size == 1) {
                val point = geoItem.points[0]
                val points = Polygon.pointsAsCircle(GeoPoint(point.lat.toDouble(), point.lon.toDouble()), geoItem.radius?.toDouble() ?: 500.0)
                polygon.setPoints(points)
            }

            mapView.getOverlayManager().add(polygon)
            zonesLayer.add(polygon)
        } catch (e: NoSuchMethodError) {
            logger.warn(Log.getStackTraceString(e))
        }

    }

    /**
     * Adds a flag marker at the item's position to the POI layer. The layer's visibility is set
     * separately, through visiblePois.
     */
    fun addPoi(geoItem: GeoItem) {
        val dm = resources.displayMetrics
        val geoPoint = GeoPoint(geoItem.lat.toDouble(), geoItem.lon.toDouble())
        val marker = OverlayItem(geoItem.name, "", geoPoint)
        val bmpText = Utils.drawText(geoItem.name, 14 * dm.density, 0xffff0000.toInt(), 0, 0)
        val text = OverlayItem("", "", geoPoint)
        text.setMarker(BitmapDrawable(resources, bmpText))
        marker.setMarker(resources.getDrawable(R.drawable.ic_map_marker_flag_chartreuse))
        poisLayer?.addItem(marker)
    }

    fun removeAllPois() {
        poisLayer?.removeAllItems()
    }

    fun removeAllZones() {
        for (item in zonesLayer) {
            mapView.getOverlayManager().remove(item)
        }
        zonesLayer.clear()
    }

    fun removeAllMarkers() {
        // The !! assumes onCreate has created the layer. Each marker is removed from the map
        // before the id map and the layer's item list are cleared, so a later updateUnitMarker
        // call starts a new marker.
        val markerItems = markersLayer!!.getItems()
        for (markerItem in markerItems) {
            markerItem.remove(mapView)
        }

        markersMap.clear()
        markerItems?.clear()
    }

    /**
     * Replaces the track, parking markers and summary with ones built from messages, then zooms
     * the map to the track.
     */
    fun drawTrack(messages: List<Message>, color: Int, width: Float) {
        logger.debug("DRAW TRACK: " + messages.size)
        // Old points and parking markers are cleared so that a redraw replaces the track rather
        // than extending it.
        pathOverlay?.getPoints()?.clear()
        parkingMarkers?.getItems()?.clear()
        pathOverlay?.setColor(color)
        pathOverlay?.getPaint()?.setStrokeWidth(width)
        val points = arrayListOf<GeoPoint>()
        // Sums straight-line distances between consecutive messages in metres. For example, three
        // points 400 m and then 600 m apart give 1000.
        var prevLocation: Location? = null
        var distance = 0.0
        for (position in messages) {
            val geoPoint = GeoPoint(position.lat, position.lon)
            points.add(geoPoint)
            val location = Location("")
            location.setLatitude(position.lat)
            location.setLongitude(position.lon)
            if (prevLocation != null) {
                distance += prevLocation.distanceTo(location)
            }
            prevLocation = location
        }
        pathOverlay?.setPoints(points)

        // StopsHelper finds stops in messages, and beginStopIndex indexes into that same list. The
        // list must therefore not change between calculate and the loop below.
        val helper = StopsHelper(messages)
        helper.calculate()
        val stopsArr = helper.getStops()
        for (stop in stopsArr) {
            val position = messages[stop.beginStopIndex]
            // Stop times are in seconds. As written, any stop lasting 300 s or less is skipped: a
            // stop from 1000 to 1200 gets no marker, while one from 1000 to 1400 does.
            if (stop.endStopTime - stop.beginStopTime > 60 && stop.endStopTime - stop.beginStopTime < 300 || stop.endStopTime - stop.beginStopTime <= 300) {
                continue
            }
            val marker = Marker(mapView)
            marker.setPosition(GeoPoint(position.lat, position.lon))
            marker.setIcon(resources.getDrawable(R.drawable.ic_parking))
            marker.setInfoWindow(MarkerInfoWindow(R.layout.bonuspack_bubble, mapView))
            marker.setTitle(Utils.dateFormat(position.time))
            // Times are scaled from seconds to milliseconds for the formatter.
            marker.setSnippet(Utils.timeDiffFormat(this, stop.beginStopTime * 1000, stop.endStopTime * 1000))
            parkingMarkers?.add(marker)
        }

        // Total moving time is the sum over all trips of time minus startMovTime, in seconds. For
        // example, trips of 600 s and 900 s give 1500 s, shown after scaling to milliseconds.
        val trips = TripsHelper(messages).getTrips()
        var timeTrip: Long = 0
        for (trip in trips) {
            timeTrip += trip.time - trip.startMovTime
        }

        info_track_view_time.text = String.format("%s", Utils.timeDiffFormat(this, timeTrip * 1000))
        // Distance is shown in kilometres with two decimals, so 12340 m becomes 12.34 followed by
        // the km string.
        info_track_view_distance.text = String.format("%.2f %s", distance / 1000, getString(R.string.km))

        // The summary panel appears with the first track and stays visible afterwards.
        view_track_info.setVisibility(View.VISIBLE)

        logger.debug("DRAW TRACK INFO: timeTrip " + timeTrip + " distance: " + distance + " points: " + points.size)
        mapView.zoomToBoundingBox(BoundingBoxE6.fromGeoPoints(points), false)
        mapView.zoomToBoundingBox(BoundingBoxE6.fromGeoPoints(points), false)
        mapView.invalidate()
    }

    /**
     * Click listener for a unit's info window. It reads the session from the activity's intent at
     * click time, so a session restored after the marker was built is still passed on.
     */
    private inner class ShowUnitInfoActivity(private val context: Context, private val unit: Unit) : View.OnClickListener {

        override fun onClick(v: View) {
            val newIntent = Intent(context, UnitInfoActivity::class.java)
            newIntent.putExtra("session", getIntent().getParcelableExtra<Parcelable>("session"))
            newIntent.putExtra("unit", unit)
            startActivity(newIntent)
        }
    }

    /**
     * Picasso target that turns a loaded bitmap into the unit's map icon. updateUnitMarker keeps
     * it in the marker's data while the load runs.
     */
    class UploadBitmapListener(internal var context: Context, internal var mapView: org.osmdroid.views.MapView, internal var marker: UnitMarker) : Target {

        /**
         * Builds the icon from the bitmap, the icon height and the unit's course and speed. These
         * are read from the marker's related object, which updateUnitMarker sets to a Unit before
         * starting the load. Any exception leaves the current icon in place.
         */
        override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
            try {
                val resources = context.resources
                val targetHeight = resources.getDimensionPixelSize(R.dimen.icon_height)
                var drawable: Drawable? = null
                val unit = marker!!.getRelatedObject() as Unit
                drawable = BitmapDrawable(context.resources, Utils.createIcon(context, bitmap, targetHeight,
                        unit.course.toFloat(), unit.speed.toFloat()))

                marker!!.setIcon(drawable)
                mapView!!.invalidate()

            } catch (e: Exception) {
            }

        }

        /**
         * A failed load leaves the marker's icon unchanged.
         */
        override fun onBitmapFailed(errorDrawable: Drawable?) {
            //NOP
        }

        override fun onPrepareLoad(placeHolderDrawable: Drawable) {
            //NOP
        }
    }

}
