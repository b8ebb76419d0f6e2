/*
 * Covers the geozone list opened from the main menu, for two server users. Once the list has
 * loaded it checks the name filter, opening a zone on the map with its centre and zoom, and
 * creating a square zone around a GPS fix set on the shadow location manager. The list activity is
 * kept in a field so names() can read its rows after each step.
 */
package com.selrivio.trackingm.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import com.lorvizo.trackingm.core.mvp.model.ModelImpl;
import com.lorvizo.trackingm.core.mvp.model.data.GeoItem;
import com.lorvizo.trackingm.core.mvp.model.data.Point;
import com.lorvizo.trackingm.core.mvp.model.data.Session;
import com.selrivio.trackingm.engine.ui.activity.MainActivity;
import com.selrivio.zain.bisalameh.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * Geozones from the menu, the filtered list, a zone on the map, and a new square zone at
 * the current location created on the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowZoomButtonsController.class)
public class GeozonesTest {

    /**
     * Set by openGeozonesFromMenu, which must therefore run before names() or any test reads it.
     */
    private Activity list;

    @Before
    public void setUp() {
        TestSupport.start();
        TestSupport.grantPermissions();
    }

    private void openGeozonesFromMenu(String login, String password) {
        // Logs in as the given user and blocks on the first session. Each test then lists the
        // zones of its own user.
        Session session = new ModelImpl().login(MainPrefs.INSTANCE.getServerDns(), MainPrefs.INSTANCE.getServerType(),
                login, password).toBlocking().first();
        Activity menu = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("session", session)).setup().get();
        ((GridView) menu.findViewById(R.id.gv_menu)).performItemClick(null, 4, 4);
        list = TestSupport.follow(menu);
        // Lets the zone list load before names are read.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void filteredZoneOpensOnTheMap() {
        openGeozonesFromMenu(TestSupport.LOGIN, TestSupport.PASSWORD);
        assertEquals("[Central depot area, Fuel station]", names().toString());
        ((EditText) list.findViewById(R.id.input_filter)).setText("depot");
        // Lets the filtered list update before it is read again.
        ShadowLooper.idleMainLooper();
        assertEquals("[Central depot area]", names().toString());

        ListView rows = list.findViewById(R.id.lv_geoitems);
        // performItemClick needs a row view, so one is made by the adapter for position 0.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        MapView map = TestSupport.follow(list).findViewById(R.id.mapView);
        ShadowLooper.idleMainLooper();
        IGeoPoint centre = map.getMapCenter();
        assertEquals(31.954, centre.getLatitude(), 1e-3);
        assertEquals(35.9105, centre.getLongitude(), 1e-3);
        assertTrue("zoomed to the zone: " + map.getZoomLevel(), map.getZoomLevel() >= 14);
    }

    @Test
    public void createdSquareZoneIsListed() {
        // The second user of the stand-in, so the demo user's zones stay as the data file has them.
        openGeozonesFromMenu("fleet_manager", "fleet-pass-2");
        assertEquals("[Service station]", names().toString());
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(60);
        here.setLongitude(25);
        here.setTime(System.currentTimeMillis());
        // The new zone's centre is asserted to equal this fix, 60° N, 25° E.
        shadowOf((LocationManager) list.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        shadowOf(list).clickMenuItem(R.id.action_create_geozone);
        Activity form = TestSupport.follow(list);
        ((EditText) form.findViewById(R.id.geozone_name)).setText("Harbour gate");
        ((Spinner) form.findViewById(R.id.geozone_size)).setSelection(4); // 1 km
        form.findViewById(R.id.submit).performClick();
        // The form closes once creation ends. Waiting for that means the new zone exists before
        // the list is read again.
        TestSupport.waitFor("the form to close", form::isFinishing);
        ShadowLooper.idleMainLooper();
        assertEquals("[Harbour gate, Service station]", names().toString());

        // The square: corners in perimeter order, centred on the location, each side 1 km from it
        // (a degree of longitude at 60° is half as long).
        ListView rows = list.findViewById(R.id.lv_geoitems);
        // The new zone is row 0, ahead of the existing one.
        List<Point> p = ((GeoItem) rows.getAdapter().getItem(0)).getPoints();
        assertEquals(4, p.size());
        // Consecutive corners share a coordinate: 0 and 1 and also 2 and 3 by latitude, 0 and 3
        // and also 1 and 2 by longitude. This holds only for corners in perimeter order.
        assertEquals(p.get(0).getLat(), p.get(1).getLat(), 0);
        assertEquals(p.get(2).getLat(), p.get(3).getLat(), 0);
        assertEquals(p.get(0).getLon(), p.get(3).getLon(), 0);
        assertEquals(p.get(1).getLon(), p.get(2).getLon(), 0);
        // Corners 0 and 2 are opposite, so their midpoint must be the fix itself.
        assertEquals(60, (p.get(0).getLat() + p.get(2).getLat()) / 2, 1e-9);
        assertEquals(25, (p.get(0).getLon() + p.get(2).getLon()) / 2, 1e-9);
        float[] metres = new float[1];
        // Measured along the meridian from the centre to corner 2's latitude. One kilometre is
        // about 0.009° of latitude.
        Location.distanceBetween(60, 25, p.get(2).getLat(), 25, metres);
        assertEquals(1000, metres[0], 15);
        // Measured along the 60° parallel, where 1 km is about 0.018° of longitude, twice the
        // latitude offset. Both checks allow 15 m.
        Location.distanceBetween(60, 25, 60, p.get(2).getLon(), metres);
        assertEquals(1000, metres[0], 15);
    }

    private List<String> names() {
        ListView rows = list.findViewById(R.id.lv_geoitems);
        List<String> names = new ArrayList<>();
        // Reads through the adapter, so rows dropped by the filter are not counted.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) names.add(((GeoItem) rows.getAdapter().getItem(i)).getName());
        return names;
    }
}
