/*
 * Tests the map screen and the unit selection before it, using helpers of ScreenTestBase to open
 * screens and to read the last message the server holds for each unit. Units picked on the
 * selection screen go into the shown set in MainPrefs. The map places one marker per shown unit in
 * a clusterer, with a title colour set by the age of the unit's last message. Other tests drive
 * the layer and zoom switches, Picasso's icon loads and their targets, the traffic layer's life
 * cycle, each map type's tile URL, refused refreshes and slow API replies, often through private
 * fields reached by reflection.
 */
package com.selrivio.trackingm.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvizo.trackingm.core.mvp.model.api.ApiModule;
import com.lorvizo.trackingm.core.mvp.model.api.LorvizoApiInterface;
import com.lorvizo.trackingm.core.mvp.model.data.Unit;
import com.squareup.picasso.Picasso;
import com.selrivio.trackingm.engine.map.Geozone;
import com.selrivio.trackingm.engine.map.MarkerOverlay;
import com.selrivio.trackingm.engine.map.UnitMarker;
import com.selrivio.trackingm.engine.map.UnitMarkersClusterer;
import com.selrivio.trackingm.engine.map.overlay.YandexTilesOverlay;
import com.selrivio.trackingm.engine.map.tilesource.NavitelProvider;
import com.selrivio.trackingm.engine.ui.activity.MapActivity;
import com.selrivio.trackingm.engine.ui.activity.UnitInfoActivity;
import com.selrivio.trackingm.engine.utils.Utils;
import com.selrivio.zain.bisalameh.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.TilesOverlay;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import stubserver.State;

/** Select units → map with their markers, switches, zoom, my location and the map types. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowZoomButtonsController.class, ShadowTextBoundsPaint.class})
public class MapTest extends ScreenTestBase {

    // Keeps the map's overlay order, so get(0) is the first overlay of that type.
    private static <T> List<T> overlays(MapView map, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Overlay overlay : map.getOverlays()) if (type.isInstance(overlay)) found.add(type.cast(overlay));
        return found;
    }

    private static String shown() {
        // The TreeSet sorts the ids, so strings such as "[101, 102]" don't depend on the set's
        // order.
        return new TreeSet<>(MainPrefs.INSTANCE.getShowUnits()).toString();
    }

    private static int titleColour(UnitMarker marker) throws ReflectiveOperationException {
        // The colour has no getter, so the private field is read by reflection. The name must
        // match UnitMarker's field.
        Field colour = UnitMarker.class.getDeclaredField("mTitleColor");
        colour.setAccessible(true);
        return colour.getInt(marker);
    }

    /** A switch button takes its clicks on its image. */
    private static void toggle(Activity activity, int id) {
        ((ViewGroup) activity.findViewById(id)).getChildAt(0).performClick();
    }

    @Test
    public void selectedUnitsBecomeMarkersThatOpenUnitInfo() throws Exception {
        // Tile 2 is the map tile, which opens the unit selection first.
        Activity select = openMenuTile(2);
        ListView list = select.findViewById(R.id.lv_objects);
        waitRows(list, R.id.name, "Service car", "Van 1", "Van 2");
        tap(list, 0);
        // Row 0, "Service car", has id 103. A second tap takes it out again.
        assertEquals("[103]", shown());
        tap(list, 0);
        assertEquals("[]", shown());
        type(select, R.id.input_units, "Van");
        waitRows(list, R.id.name, "Van 1", "Van 2");
        // With the filter on, select all adds only the two visible vans, and unselect all clears
        // them.
        select.findViewById(R.id.select_all).performClick();
        assertEquals("[101, 102]", shown());
        select.findViewById(R.id.unselect_all).performClick();
        assertEquals("[]", shown());
        select.findViewById(R.id.select_all).performClick();
        type(select, R.id.input_units, "");
        waitRows(list, R.id.name, "Service car", "Van 1", "Van 2");
        // Clearing the filter brings back all three rows and keeps the selection.
        assertEquals("[101, 102]", shown());

        select.findViewById(R.id.show).performClick();
        MapActivity map = openMap(shadowOf(select).getNextStartedActivity());
        MapView mapView = map.findViewById(R.id.mapView);
        List<Marker> markers = overlays(mapView, UnitMarkersClusterer.class).get(0).getItems();
        // Only the two selected units get markers. The wait covers unit data arriving after the
        // map opens.
        TestSupport.waitFor("two markers", () -> markers.size() == 2);
        for (Marker marker : markers) {
            String id = ((Unit) marker.getRelatedObject()).getId();
            State.Msg last = last(id);
            assertEquals(id.equals("101") ? "Van 1" : "Van 2", marker.getTitle());
            assertEquals(last.lat, marker.getPosition().getLatitude(), 1e-5);
            assertEquals(last.lon, marker.getPosition().getLongitude(), 1e-5);
            // last.time is in seconds, so it is scaled by 1000. getUnitTitleColor takes
            // milliseconds, as the colour test also shows.
            assertEquals(map.getUnitTitleColor(last.time * 1000), titleColour((UnitMarker) marker));
        }

        UnitMarker van = (UnitMarker) markers.get(0);
        van.showInfoWindow();
        View bubble = van.getInfoWindow().getView();
        Unit unit = (Unit) van.getRelatedObject();
        String info = ((TextView) bubble.findViewById(R.id.info)).getText().toString();
        // The bubble text holds the formatted time of the unit's last message, between ", " and a
        // space.
        assertTrue(info, info.contains(", " + Utils.INSTANCE.dateFormat(last(unit.getId()).time) + " "));
        // A click on the bubble starts unit info for the marker's unit.
        bubble.findViewById(R.id.bubble_layout).performClick();
        Intent unitInfo = shadowOf(map).getNextStartedActivity();
        assertEquals(UnitInfoActivity.class.getName(), unitInfo.getComponent().getClassName());
        assertEquals(unit.getId(), unitInfo.<Unit>getParcelableExtra("unit").getId());
    }

    @Test
    public void mapSwitchesShowAndHideLayersAndZoom() {
        MainPrefs.INSTANCE.getShowUnits().add("101");
        MainPrefs.INSTANCE.getShowUnits().add("102");
        MapActivity map = openMap(new Intent().putExtra("session", session).putExtra("parentActivity", "selectUnits"));
        MapView mapView = map.findViewById(R.id.mapView);
        TestSupport.waitFor("the zone", () -> !overlays(mapView, Geozone.class).isEmpty());
        Geozone zone = overlays(mapView, Geozone.class).get(0);
        MarkerOverlay<?> pois = overlays(mapView, MarkerOverlay.class).get(0);
        assertEquals("Fuel station", pois.getItem(0).getTitle());
        // Zone and POI layers start disabled. Each switch turns its layer on and stores the choice
        // in MainPrefs, and a second click turns it off.
        assertFalse(zone.isEnabled());
        assertFalse(pois.isEnabled());

        toggle(map, R.id.geozone);
        toggle(map, R.id.poi);
        assertTrue(zone.isEnabled() && MainPrefs.INSTANCE.getShowGeofencies());
        assertTrue(pois.isEnabled() && MainPrefs.INSTANCE.getShowPois());
        toggle(map, R.id.geozone);
        toggle(map, R.id.poi);
        assertFalse(zone.isEnabled() || pois.isEnabled());

        int tiles = overlays(mapView, TilesOverlay.class).size();
        // Traffic adds one TilesOverlay whose URL for the test tile names the traffic layer. A
        // second click removes it.
        toggle(map, R.id.traffic);
        List<TilesOverlay> traffic = overlays(mapView, TilesOverlay.class);
        assertEquals(tiles + 1, traffic.size());
        assertTrue(tileUrl(traffic.get(traffic.size() - 1)).contains("lyrs=h,traffic&x=612&y=410&z=10"));
        toggle(map, R.id.traffic);
        assertEquals(tiles, overlays(mapView, TilesOverlay.class).size());

        // The my location button adds, then removes, one MyLocationNewOverlay.
        map.findViewById(R.id.my_location).performClick();
        assertEquals(1, overlays(mapView, MyLocationNewOverlay.class).size());
        map.findViewById(R.id.my_location).performClick();
        assertEquals(0, overlays(mapView, MyLocationNewOverlay.class).size());

        // The zoom level is read only once both markers are in, so units arriving can't move the
        // map between the clicks.
        TestSupport.waitFor("the units", () -> overlays(mapView, UnitMarkersClusterer.class).get(0).getItems().size() == 2);
        int zoom = mapView.getZoomLevel();
        map.findViewById(R.id.zoom_in).performClick();
        // A second of idling lets each zoom step finish before the level is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(zoom + 1, mapView.getZoomLevel());
        map.findViewById(R.id.zoom_out).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(zoom, mapView.getZoomLevel());
    }

    /** The icon loads running for the map's markers; Picasso keys them by target, held weakly. */
    private static List<WeakReference<Object>> iconLoads(Map<?, ?> loading) {
        List<WeakReference<Object>> targets = new ArrayList<>();
        // Only weak references are kept, so this list doesn't hold the targets alive and the
        // collection check below stays meaningful.
        for (Object target : loading.keySet()) if (target instanceof MapActivity.UploadBitmapListener) targets.add(new WeakReference<>(target));
        return targets;
    }

    /**
     * No unit has an icon address, so each marker loads the default one, which can't be reached.
     * Picasso holds its targets weakly and drops the load of a collected one: the map must hold them.
     */
    @Test
    public void mapKeepsRunningWhenUnitIconsFailToLoad() throws ReflectiveOperationException {
        // A new Picasso, since loads of earlier tests may wait in the one of this class loader
        Field singleton = Picasso.class.getDeclaredField("singleton"), targetToAction = Picasso.class.getDeclaredField("targetToAction");
        singleton.setAccessible(true);
        targetToAction.setAccessible(true);
        // Clearing the singleton makes Picasso.with build a new instance, whose targetToAction map
        // holds only this test's loads.
        singleton.set(null, null);
        Map<?, ?> loading = (Map<?, ?>) targetToAction.get(Picasso.with(RuntimeEnvironment.getApplication()));
        MainPrefs.INSTANCE.getShowUnits().add("101");
        MapActivity map = openMap(new Intent().putExtra("session", session).putExtra("parentActivity", "selectUnits"));
        MapView mapView = map.findViewById(R.id.mapView);
        TestSupport.waitFor("the marker", () -> overlays(mapView, UnitMarkersClusterer.class).get(0).getItems().size() == 1);
        List<WeakReference<Object>> targets = iconLoads(loading);
        assertFalse(targets.isEmpty());
        // A fresh object with no strong reference. Once its weak reference is cleared, at least
        // one collection has run.
        WeakReference<Object> collected = new WeakReference<>(new Object());
        TestSupport.waitFor("a garbage collection", () -> {
            System.gc();
            return collected.get() == null;
        });
        // Every target outlived that collection, so something besides Picasso holds each one.
        for (WeakReference<Object> target : targets) assertNotNull("an icon load lost its target", target.get());
        // The failing loads leave targetToAction only after Picasso's retries. After that the map
        // must still be running.
        TestSupport.waitFor("the failed icon loads", () -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // Picasso retries a failed load after a delay
            return iconLoads(loading).isEmpty();
        });
        assertFalse(map.isFinishing());
    }

    /** The traffic layer follows its setting from the start, and its tiles stop with the map even when hidden. */
    @Test
    public void trafficLayerFollowsItsSettingAndIsReleasedWithTheMap() {
        // Set before the map is built, so the traffic layer must appear from the stored setting at
        // start.
        MainPrefs.INSTANCE.setTrafficSwitch(true);
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class, new Intent().putExtra("session", session)).setup();
        MapActivity map = controller.get();
        MapView mapView = map.findViewById(R.id.mapView);
        assertEquals(1, trafficLayers(mapView));
        toggle(map, R.id.traffic);
        assertFalse(MainPrefs.INSTANCE.getTrafficSwitch());
        assertEquals(0, trafficLayers(mapView));
        // Takes the activity through its full teardown. After it, no osmdroid receiver may stay
        // registered with the application, even with the traffic layer hidden.
        controller.pause().stop().destroy();
        for (ShadowApplication.Wrapper registered : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            String receiver = registered.getBroadcastReceiver().getClass().getName();
            assertFalse("left registered: " + receiver, receiver.startsWith("org.osmdroid."));
        }
    }

    private static int trafficLayers(MapView map) {
        int found = 0;
        // Counts tile overlays whose URL for the test tile contains "traffic".
        for (TilesOverlay tiles : overlays(map, TilesOverlay.class)) if (tileUrl(tiles).contains("traffic")) found++;
        return found;
    }

    @Test
    public void navitelTilesAreAddressedInLatinDigitsInAnyLocale() {
        Locale locale = Locale.getDefault();
        try {
            for (String tag : new String[]{"ar-EG", "fa"}) {
                // Arabic for Egypt and Persian use non-Latin digits in locale-sensitive
                // formatting, yet the URL must keep Latin ones. Row 410 shows as 613 = 1023 − 410,
                // counted from the bottom of zoom 10's 1024 rows and padded to eight digits.
                Locale.setDefault(Locale.forLanguageTag(tag));
                assertEquals(tag, "http://maps.navitel.su/navitms.fcgi?t=00000612,00000613,10", new NavitelProvider().getTileURLString(new MapTile(10, 612, 410)));
            }
        } finally {
            // The default locale is global to the JVM, so it is restored even when an assertion
            // fails.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void refusedRefreshesAreShownOncePerInterval() {
        MainPrefs.INSTANCE.setAutomaticUpdate(true);
        MainPrefs.INSTANCE.setRefreshInterval(1);
        MainPrefs.INSTANCE.getShowUnits().add("101");
        // With the session closed, the server refuses the map's requests.
        closeSession();
        // Clears earlier toasts so only those from this map are counted after start.
        ShadowToast.reset();
        long start = System.currentTimeMillis();
        openMap(new Intent().putExtra("session", session));
        // the refused geo items once, and each poll
        assertTrue(waitToasts(5, "Invalid session", start) >= 2500);
    }

    /** Unit replies that take 300 ms, on a map opened for a zone that is no longer stored. */
    @Test
    public void slowRepliesStillZoomToTheUnits() throws ReflectiveOperationException {
        Field field = ApiModule.class.getDeclaredField("lorvizoApi");
        field.setAccessible(true);
        Object api = field.get(ApiModule.getInstance());
        // Each API call goes to the saved instance, and its Observable is delayed by 300 ms. Every
        // interface method must return an Observable for the cast to hold.
        field.set(ApiModule.getInstance(), Proxy.newProxyInstance(LorvizoApiInterface.class.getClassLoader(), new Class<?>[]{LorvizoApiInterface.class},
                (proxy, method, args) -> ((Observable<?>) method.invoke(api, args)).delay(300, TimeUnit.MILLISECONDS)));
        try {
            MainPrefs.INSTANCE.getShowUnits().add("101");
            MainPrefs.INSTANCE.getShowUnits().add("102");
            MapActivity map = openMap(new Intent().putExtra("session", session)
                    .putExtra("parentActivity", "geoItems").putExtra("geozoneId", 999L));
            MapView mapView = map.findViewById(R.id.mapView);
            TestSupport.waitFor("two markers", () -> overlays(mapView, UnitMarkersClusterer.class).get(0).getItems().size() == 2);
            State.Msg a = last("101"), b = last("102");
            // The centre must lie midway between the two units' last positions, within 1e-3°.
            assertEquals((a.lat + b.lat) / 2, mapView.getMapCenter().getLatitude(), 1e-3);
            assertEquals((a.lon + b.lon) / 2, mapView.getMapCenter().getLongitude(), 1e-3);
        } finally {
            // Restores the real API so later tests get undelayed replies.
            field.set(ApiModule.getInstance(), api);
        }
    }

    @Test
    public void titleColourFollowsTheAgeOfTheLastMessage() {
        MapActivity map = openMap(new Intent().putExtra("session", session));
        long now = System.currentTimeMillis(), minute = 60_000;
        // Time 0 gives the accent colour. An age under 15 minutes is green, 15 to 60 is yellow and
        // over 60 is red, checked at 14, 16, 59 and 61 minutes.
        assertEquals(map.getResources().getColor(R.color.colorAccent), map.getUnitTitleColor(0));
        assertEquals(map.getResources().getColor(R.color.green), map.getUnitTitleColor(now - 14 * minute));
        assertEquals(map.getResources().getColor(R.color.yelow), map.getUnitTitleColor(now - 16 * minute));
        assertEquals(map.getResources().getColor(R.color.yelow), map.getUnitTitleColor(now - 59 * minute));
        assertEquals(map.getResources().getColor(R.color.red), map.getUnitTitleColor(now - 61 * minute));
    }

    /** The source of the tiles overlay: TilesOverlay keeps its provider in a protected field. */
    private static String tileUrl(TilesOverlay overlay) {
        try {
            Field provider = TilesOverlay.class.getDeclaredField("mTileProvider");
            provider.setAccessible(true);
            // The tile source must extend OnlineTileSourceBase. Every URL check uses the same
            // tile: zoom 10, x 612, y 410.
            return ((OnlineTileSourceBase) ((MapTileProviderBase) provider.get(overlay)).getTileSource())
                    .getTileURLString(new MapTile(10, 612, 410));
        } catch (ReflectiveOperationException e) {
            // Wraps reflection failures in an unchecked exception, so callers in loops and lambdas
            // need no checked handling.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void eachMapTypeSelectsItsTileSource() {
        // The patterns allow the rotating server numbers and letters and any language tag.
        // "unknown" must give the mapnik URL, and visicom, like navitel, writes row 410 as 613.
        String[][] types = {
                {"twogis", "http://tile[0-3]\\.maps\\.2gis\\.com/tiles\\?x=612&y=410&z=10&v=1\\.1"},
                {"mapnik", "http://[abc]\\.tile\\.openstreetmap\\.org/10/612/410\\.png"},
                {"unknown", "http://[abc]\\.tile\\.openstreetmap\\.org/10/612/410\\.png"},
                {"wikimapia", "http://i8\\.wikimapia\\.org/\\?x=612&y=410&zoom=10&type=map&lng=1"},
                {"visicom", "https://tms[0-3]\\.visicom\\.ua/2\\.0\\.0/planet3/base/10/612/613\\.png"},
                {"navitel", "http://maps\\.navitel\\.su/navitms\\.fcgi\\?t=00000612,00000613,10"},
                {"google_standard", "https://mt[0-3]\\.google\\.com/vt/lyrs=m&x=612&y=410&z=10"},
                {"google_satellite", "https://mt[0-3]\\.google\\.com/vt/lyrs=s&x=612&y=410&z=10"},
                {"yandex_standard", "http://vec0[1-4]\\.maps\\.yandex\\.net/tiles\\?l=map&v=2\\.28\\.0&x=612&y=410&z=10&lang=\\w+"},
                {"yandex_satellite", "http://sat0[1-4]\\.maps\\.yandex\\.net/tiles\\?l=sat&v=2\\.28\\.0&x=612&y=410&z=10&lang=\\w+"},
                {"yandex_hybrid", "http://sat0[1-4]\\.maps\\.yandex\\.net/tiles\\?l=sat&v=2\\.28\\.0&x=612&y=410&z=10&lang=\\w+"},
                {"yandex_people", "https://0[1-4]\\.pvec\\.maps\\.yandex\\.net/\\?l=pmap&v=1429650000&x=612&y=410&z=10&scale=1&lang=\\w+"},
        };
        MainPrefs.INSTANCE.setMapType(types[0][0]); // the first type comes from the settings
        MapActivity map = openMap(new Intent().putExtra("session", session));
        MapView mapView = map.findViewById(R.id.mapView);
        for (String[] type : types) {
            // The reference comparison skips the first row, whose type came from the settings.
            if (type != types[0]) map.setMapType(type[0]);
            TilesOverlay tiles = mapView.getOverlayManager().getTilesOverlay();
            String url = tileUrl(tiles);
            assertTrue(type[0] + ": " + url, url.matches(type[1]));
            // Only the yandex types must put a YandexTilesOverlay in as the map's tiles overlay.
            assertEquals(type[0], type[0].startsWith("yandex"), tiles instanceof YandexTilesOverlay);
        }
    }
}
