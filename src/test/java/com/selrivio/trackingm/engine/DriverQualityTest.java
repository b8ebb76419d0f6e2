/*
 * Drives the driver quality screens. A session logged in before each test opens the menu or unit
 * info, the form picks a unit and a start date, and the result screen shows a rating and a bar
 * chart. A result built from JSON is also sent through a Parcel, checked field by field, and rated
 * for each quality_drivers value. Helpers read the unit spinner, the rating text and the chart
 * bars so the tests can compare plain lists.
 */
package com.selrivio.trackingm.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Parcel;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.db.chart.model.ChartEntry;
import com.db.chart.view.BarChartView;
import com.google.gson.Gson;
import com.lorvizo.trackingm.core.mvp.model.ModelImpl;
import com.lorvizo.trackingm.core.mvp.model.data.Session;
import com.lorvizo.trackingm.core.mvp.model.data.Unit;
import com.lorvizo.trackingm.core.mvp.model.data.result.DriverQualityResult;
import com.selrivio.trackingm.engine.ui.activity.DriverQualityActivity;
import com.selrivio.trackingm.engine.ui.activity.DriverQualityViewActivity;
import com.selrivio.trackingm.engine.ui.activity.MainActivity;
import com.selrivio.trackingm.engine.ui.activity.UnitInfoActivity;
import com.selrivio.trackingm.engine.ui.widget.DateTimeView;
import com.selrivio.zain.bisalameh.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Unit and range → the stand-in's driver quality result → rating and five bars. */
@RunWith(RobolectricTestRunner.class)
public class DriverQualityTest {

    /**
     * A new session is logged in by setUp before each test.
     */
    private Session session;

    @Before
    public void setUp() {
        TestSupport.start();
        // Logs in with the server address and type stored in MainPrefs and blocks until the first
        // session is emitted.
        session = new ModelImpl().login(MainPrefs.INSTANCE.getServerDns(), MainPrefs.INSTANCE.getServerType(),
                TestSupport.LOGIN, TestSupport.PASSWORD).toBlocking().first();
    }

    private static List<String> unitNames(Spinner spinner) {
        // Waits until the adapter holds exactly three units, so this helper fits only a list of
        // that size. The unit info test calls it just for this wait.
        TestSupport.waitFor("the units", () -> spinner.getAdapter() != null && spinner.getAdapter().getCount() == 3);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) names.add(((Unit) spinner.getItemAtPosition(i)).getName());
        return names;
    }

    private static String rate(Activity view) {
        return ((TextView) view.findViewById(R.id.general_rate_value)).getText().toString();
    }

    private static List<Float> bars(Activity view) {
        List<Float> values = new ArrayList<>();
        // Only the first data set is read. Its entries are the five bars in the order speed, crit,
        // acc, night percent and city percent, as the tests compare them.
        for (ChartEntry bar : ((BarChartView) view.findViewById(R.id.graph)).getData().get(0).getEntries())
            values.add(bar.getValue());
        return values;
    }

    @Test
    public void tileUnitAndRangeShowRatingAndBars() {
        Activity menu = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("session", session)).setup().get();
        ((GridView) menu.findViewById(R.id.gv_menu)).performItemClick(null, 6, 6);
        Activity form = TestSupport.follow(menu);
        assertEquals(DriverQualityActivity.class, form.getClass());
        Spinner units = form.findViewById(R.id.sp_objects);
        assertEquals(Arrays.asList("Service car", "Van 1", "Van 2"), unitNames(units));
        // Index 1 is "Van 1" in the list just checked.
        units.setSelection(1);
        Calendar from = Calendar.getInstance();
        from.add(Calendar.DAY_OF_MONTH, -2);
        ((DateTimeView) form.findViewById(R.id.time_from)).setDate(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH));
        form.findViewById(R.id.submit).performClick();

        Activity view = TestSupport.follow(form);
        // Van 1's sharp starts, turns and runs above 120 km/h make it medium
        assertEquals("Medium", rate(view));
        // The bars are compared with counts and percents taken from the result passed in the
        // view's intent, so the check holds whatever data the server returns.
        DriverQualityResult result = view.getIntent().getParcelableExtra("driverQuality");
        assertEquals(Arrays.asList((float) result.getSpeed().size(), (float) result.getCrit().size(), (float) result.getAcc().size(),
                (float) result.getNightPercent(), (float) result.getCitySpeedPercent()), bars(view));
    }

    @Test
    public void unitInfoButtonPreselectsTheUnit() {
        Unit van2 = new Unit();
        van2.setId("102");
        van2.setName("Van 2");
        Activity info = Robolectric.buildActivity(UnitInfoActivity.class,
                new Intent().putExtra("session", session).putExtra("unit", van2)).setup().get();
        info.findViewById(R.id.driver_quality).performClick();
        Activity form = TestSupport.follow(info);
        Spinner units = form.findViewById(R.id.sp_objects);
        unitNames(units);
        // Lets the selection of the passed unit run after the list has loaded.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Van 2", ((Unit) units.getSelectedItem()).getName());
    }

    @Test
    public void resultSurvivesAParcelAndIsRatedByQualityDrivers() {
        String[] rates = {"Bad", "Good", "Medium", "Bad"};
        // The index into rates is the quality_drivers value: 1 is Good, 2 is Medium, and 0 and 3
        // are Bad.
        for (int quality = 0; quality <= 3; quality++) {
            DriverQualityResult sent = new Gson().fromJson("{\"acc\":[{\"time\":1,\"value\":2.7},{\"time\":5,\"value\":-3.1}],"
                    + "\"speed\":[{\"time\":9,\"value\":131}],\"quality_all\":70,\"count\":3,\"count_on_distance\":6,"
                    + "\"quality_drivers\":" + quality + ",\"night_percent\":35,\"city_speed_percent\":75}", DriverQualityResult.class);
            Parcel parcel = Parcel.obtain();
            sent.writeToParcel(parcel, 0);
            // Writing leaves the position at the end, so it must be rewound before
            // createFromParcel reads.
            parcel.setDataPosition(0);
            DriverQualityResult got = DriverQualityResult.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            assertEquals(sent.getAcc(), got.getAcc());
            // The JSON has no crit field, so null must come back, not an empty list.
            assertNull(got.getCrit());
            assertEquals(sent.getSpeed(), got.getSpeed());
            assertEquals(Arrays.asList(70, 3, 6, quality, 35, 75), Arrays.asList(got.getQualityAll(), got.getCount(),
                    got.getCountOnDistance(), got.getQualityDrivers(), got.getNightPercent(), got.getCitySpeedPercent()));

            Activity view = Robolectric.buildActivity(DriverQualityViewActivity.class,
                    new Intent().putExtra("driverQuality", got)).setup().get();
            assertEquals(rates[quality], rate(view));
            // For this result the bars are one speed entry, a null crit drawn as 0, two acc
            // entries, then 35 and 75.
            assertEquals(Arrays.asList(1f, 0f, 2f, 35f, 75f), bars(view));
            // the tallest bar, the city percent of 75, ends inside the chart (areas leave out the padding)
            BarChartView graph = view.findViewById(R.id.graph);
            // Lets the chart lay out before its entry areas are read.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Rect city = graph.getEntriesArea(0).get(4);
            // Index 4 is the city bar. Its top plus the padding must not lie above the inner chart
            // top, with one pixel of slack.
            assertTrue(city.top + graph.getPaddingTop() >= graph.getInnerChartTop() - 1);
        }
    }
}
