/*
 * Walks the objects screens under Robolectric using ScreenTestBase's helpers. The first menu tile
 * opens the group list, a group opens its units, and a unit opens its info screen. Rows are
 * checked by waiting on list texts, and lists are narrowed by typing into their filter fields.
 * Expected speeds and times come from the last message the test server holds for each unit. Other
 * tests cover the info screen's commands, its four buttons and their intents, the map, and the
 * toasts shown once the session is closed and requests are refused.
 */
package com.selrivio.trackingm.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.lorvizo.trackingm.core.mvp.model.data.Group;
import com.lorvizo.trackingm.core.mvp.model.data.Session;
import com.lorvizo.trackingm.core.mvp.model.data.Unit;
import com.selrivio.trackingm.engine.ui.activity.DriverQualityActivity;
import com.selrivio.trackingm.engine.ui.activity.MapActivity;
import com.selrivio.trackingm.engine.ui.activity.ReportActivity;
import com.selrivio.trackingm.engine.ui.activity.TrackActivity;
import com.selrivio.trackingm.engine.utils.Utils;
import com.selrivio.zain.bisalameh.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.realm.Realm;
import stubserver.State;

/** Menu tile 0 → groups → units → unit info, its commands and its four buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowZoomButtonsController.class)
public class ObjectsTest extends ScreenTestBase {

    /** Menu → groups → "Delivery vans" → its units → "Van 1" → its unit info. */
    private Activity openUnitInfo() {
        // Opens MainActivity with the signed-in session, taps tile 0 and opens whatever screen it
        // started.
        Activity groups = openMenuTile(0);
        ListView groupList = groups.findViewById(R.id.lv_objects);
        // Each group name carries its unit count in parentheses; waiting for both rows ensures
        // loading ended before the tap.
        waitRows(groupList, R.id.name, "(2) Delivery vans", "(1) Service cars");
        // Position 0 is "Delivery vans", whose units are Van 1 and Van 2.
        tap(groupList, 0);
        Activity units = follow(groups);
        ListView unitList = units.findViewById(R.id.lv_objects);
        waitRows(unitList, R.id.name, "Van 1", "Van 2");
        tap(unitList, 0);
        // Van 1 is the first unit row, so this returns the info screen of unit 101.
        return follow(units);
    }

    @Test
    public void objectsListGoesFromGroupsToUnitsToUnitInfo() {
        // Automatic update with an interval of 1 makes the unit list poll every second later in
        // this test.
        MainPrefs.INSTANCE.setAutomaticUpdate(true);
        MainPrefs.INSTANCE.setRefreshInterval(1);
        Activity groups = openMenuTile(0);
        Realm realm = Realm.getDefaultInstance();
        // Opening the group screen has already stored both groups in Realm.
        assertEquals(2, realm.where(Group.class).count());
        ListView groupList = groups.findViewById(R.id.lv_objects);
        waitRows(groupList, R.id.name, "(2) Delivery vans", "(1) Service cars");
        // "cars" matches only "Service cars", so one row remains; clearing the field brings both
        // back.
        type(groups, R.id.input_groups, "cars");
        waitRows(groupList, R.id.name, "(1) Service cars");
        type(groups, R.id.input_groups, "");
        waitRows(groupList, R.id.name, "(2) Delivery vans", "(1) Service cars");

        tap(groupList, 0);
        Activity units = follow(groups);
        ListView unitList = units.findViewById(R.id.lv_objects);
        waitRows(unitList, R.id.name, "Van 1", "Van 2");
        // "2" matches only "Van 2".
        type(units, R.id.input_units, "2");
        waitRows(unitList, R.id.name, "Van 2");
        type(units, R.id.input_units, "");
        // Expected speeds come from the server's last message for units 101 and 102, with " km/h"
        // appended as the rows show them.
        String van1 = last("101").speed + " km/h", van2 = last("102").speed + " km/h";
        waitRows(unitList, R.id.speed, van1, van2);

        // auto-update: a changed store row is fetched again within the interval and the list shows it
        realm.executeTransaction(r -> r.where(Unit.class).equalTo("id", "101").findFirst().setSpeed(999));
        // The write is committed before closing, so the poll sees the edited row.
        realm.close();
        // The rows must again read the server's speeds rather than 999, so the edited row ends up
        // replaced by refreshed data.
        waitRows(unitList, R.id.speed, van1, van2);

        tap(unitList, 0);
        assertEquals("Van 1", text(follow(units), R.id.name));
    }

    @Test
    public void unitInfoShowsTheUnitAndExecutesItsCommands() {
        Activity info = openUnitInfo();
        State.Msg last = last("101");
        assertEquals("Van 1", text(info, R.id.name));
        // Location is either "Near <place>" or "<distance> km from <place>".
        assertTrue(text(info, R.id.location), text(info, R.id.location).matches("Near .+|[0-9.]+ km from .+"));
        assertEquals(last.speed + " km/h", text(info, R.id.speed));
        // The time text must begin with the formatted date of the last message, followed by a
        // space.
        assertTrue(text(info, R.id.time), text(info, R.id.time).startsWith(Utils.INSTANCE.dateFormat(last.time) + " "));
        assertEquals("+10000000101", text(info, R.id.phone));
        assertEquals("Omar Haddad", text(info, R.id.driver_name));
        assertEquals("+10000000201", text(info, R.id.driver_phone));
        // Sensor lines come in a fixed order: mileage, engine state, then altitude from the
        // alt=780 parameter.
        assertTrue(text(info, R.id.sensors_table), text(info, R.id.sensors_table).matches("Mileage:[0-9.]+ km\nEngine:(On|Off)\nAltitude:780 m\n"));
        assertEquals(View.VISIBLE, info.findViewById(R.id.layout_params).getVisibility());
        assertTrue(text(info, R.id.params_table), text(info, R.id.params_table).startsWith("alt=780\nsats=11\n"));

        Spinner commands = info.findViewById(R.id.command_spinner);
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < commands.getAdapter().getCount(); i++) items.add(commands.getAdapter().getItem(i));
        assertEquals(Arrays.asList("Block engine", "Unblock engine", "Send message"), items);
        // Position 2 is "Send message"; "hello" becomes its parameter and appears after "msg" in
        // the toast.
        commands.setSelection(2);
        type(info, R.id.command_params, "hello");
        info.findViewById(R.id.command_execute).performClick();
        waitToast("Command 'Send message' (msg hello) sent to Van 1");

        // a command the unit does not have (Van 2's): the stand-in's error
        commands.setAdapter(new ArrayAdapter<>(info, android.R.layout.simple_spinner_item, new String[]{"Request position"}));
        info.findViewById(R.id.command_execute).performClick();
        waitToast("Unknown command");

        MainPrefs.INSTANCE.setShowParams(false);
        // The preference is read when the screen is created, so a fresh info screen built from the
        // same intent hides the params layout.
        Activity noParams = open(info.getClass(), info.getIntent());
        assertEquals(View.GONE, noParams.findViewById(R.id.layout_params).getVisibility());
    }

    @Test
    public void unitInfoButtonsOpenTheirScreensWithTheUnit() {
        Activity info = openUnitInfo();
        int[] buttons = {R.id.create_track, R.id.create_report, R.id.driver_quality, R.id.show_on_map};
        Class<?>[] screens = {TrackActivity.class, ReportActivity.class, DriverQualityActivity.class, MapActivity.class};
        Intent next = null;
        for (int i = 0; i < buttons.length; i++) {
            info.findViewById(buttons[i]).performClick();
            // peekNextStartedActivity leaves the intent in place; getNextStartedActivity then
            // consumes it, so the next pass waits for a new one.
            TestSupport.waitFor(screens[i].getSimpleName(), () -> shadowOf(info).peekNextStartedActivity() != null);
            next = shadowOf(info).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // Every button passes unit 101 and the same session id on to its screen.
            assertEquals("101", next.<Unit>getParcelableExtra("unit").getId());
            assertEquals(session.getSid(), next.<Session>getParcelableExtra("session").getSid());
        }
        // the map centres on the unit at zoom 15
        assertTrue(MainPrefs.INSTANCE.getShowUnits().contains("101"));
        // After the loop, next holds the MapActivity intent from the last button.
        Unit unit = next.getParcelableExtra("unit");
        // openMap gives the map a 480×640 layout before replies arrive, so the zoom and centre
        // apply to a sized map.
        MapView map = openMap(next).findViewById(R.id.mapView);
        assertEquals(15, map.getZoomLevel());
        // The centre must be within 1e-4 degrees of the unit's coordinates.
        assertEquals(unit.getLat(), map.getMapCenter().getLatitude(), 1e-4);
        assertEquals(unit.getLon(), map.getMapCenter().getLongitude(), 1e-4);
    }

    /** The platform refuses the unit requests: the one-shot load and each failed poll say so, once per interval. */
    @Test
    public void unitListShowsRefusedRequestsOncePerInterval() {
        Activity groups = openMenuTile(0);
        ListView groupList = groups.findViewById(R.id.lv_objects);
        waitRows(groupList, R.id.name, "(2) Delivery vans", "(1) Service cars");
        // Logging out on the platform before the tap means the unit load is refused.
        closeSession();
        tap(groupList, 0);
        Activity units = follow(groups);
        waitToast("Invalid session");

        // each filter edit loads again; one poll runs, every second
        MainPrefs.INSTANCE.setAutomaticUpdate(true);
        MainPrefs.INSTANCE.setRefreshInterval(1);
        // The toast count is reset so that waitToasts counts only refusals from here on.
        ShadowToast.reset();
        long start = System.currentTimeMillis();
        type(units, R.id.input_units, "V");
        type(units, R.id.input_units, "");
        // Edits and polls each fail. At most one toast per one-second interval means four toasts
        // span at least three intervals after the first; the 2500 ms bound leaves room for timing.
        assertTrue(waitToasts(4, "Invalid session", start) >= 2500);
    }

    @Test
    public void unitInfoShowsRefusedRefreshesOncePerInterval() {
        Activity info = openUnitInfo();
        MainPrefs.INSTANCE.setAutomaticUpdate(true);
        MainPrefs.INSTANCE.setRefreshInterval(1);
        closeSession();
        ShadowToast.reset();
        long start = System.currentTimeMillis();
        // Reopening the info screen with automatic update on starts one-second polls that are all
        // refused.
        open(info.getClass(), info.getIntent());
        assertTrue(waitToasts(4, "Invalid session", start) >= 2500);
    }

    /**
     * Only the latest toast is compared, so earlier toasts with other texts do not stop the wait.
     */
    private static void waitToast(String text) {
        TestSupport.waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }
}
