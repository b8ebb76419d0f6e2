package com.selrivio.trackingm.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.util.Pair;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lorvizo.trackingm.core.mvp.model.ModelImpl;
import com.lorvizo.trackingm.core.mvp.model.data.Message;
import com.lorvizo.trackingm.core.mvp.model.data.Session;
import com.lorvizo.trackingm.core.mvp.model.data.Unit;
import com.selrivio.trackingm.engine.map.ParkingMarkersClusterer;
import com.selrivio.trackingm.engine.ui.activity.MainActivity;
import com.selrivio.trackingm.engine.ui.activity.TrackActivity;
import com.selrivio.zain.bisalameh.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import io.realm.Realm;
import stubserver.PlatformServer;

/**
 * The track of a unit for a time range, from the menu through TrackActivity to the map, and
 * the filters of ModelImpl.createTrack. The positions are sent to the stand-in's tracker port on
 * days of 2001, so they do not meet the replayed tracks of the data file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowZoomButtonsController.class)
public class TrackTest {

    /** Van 2: third in the unit list (sorted by name), so a preselection is seen. */
    private static final String VAN_UID = "860000000000102";
    private static final String VAN_ID = "102";
    private static final double LAT = 31.9;
    private static final double LON = 35.9;
    /** Metres per degree of latitude near LAT. */
    private static final double M_PER_DEG = 110_886;

    private PlatformServer server;
    private Session session;

    @Before
    public void setUp() {
        server = TestSupport.start();
        TestSupport.grantPermissions();
        session = new ModelImpl().login(MainPrefs.INSTANCE.getServerDns(), MainPrefs.INSTANCE.getServerType(),
                TestSupport.LOGIN, TestSupport.PASSWORD).toBlocking().first();
    }

    @Test
    public void trackFromMenuIsDrawnWithParkingTripTimeAndDistance() throws Exception {
        // A fix a minute; at 36 km/h the car moves 600 m north between fixes. Stops: 300 s (no
        // marker) and 480 s (marker). createTrack keeps the 28 fixes of the range.
        long t0 = 992340000L; // 2001-06-12 10:00:00 UTC
        List<double[]> fixes = new ArrayList<>();
        int north = 0;
        for (int i = 0; i < 28; i++) {
            int speed = (i >= 5 && i <= 9) || (i >= 13 && i <= 20) ? 0 : 36;
            north += speed == 0 || i == 0 ? 0 : 600;
            fixes.add(fix(i * 60, north, speed));
        }
        fixes.add(fix(7200, north, 0)); // alone in its range: too few for a track
        sendFixes(t0, fixes);
        Realm db = Realm.getDefaultInstance();
        db.executeTransaction(r -> r.copyToRealm(message(t0 + 30, 0, 0, 0))); // a stale row in the range
        db.close();

        MainActivity menu = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("session", session)).setup().get();
        ((GridView) menu.findViewById(R.id.gv_menu)).performItemClick(null, 1, 1);
        TrackActivity track = (TrackActivity) TestSupport.follow(menu);
        ShadowLooper.idleMainLooper();
        Spinner units = track.findViewById(R.id.sp_objects);
        assertEquals(3, units.getCount());
        assertEquals("Van 2", ((Unit) units.getItemAtPosition(2)).getName());
        units.setSelection(2);
        pick(track.findViewById(R.id.time_from), t0 - 60);
        pick(track.findViewById(R.id.time_to), t0 + 1680);
        ((Spinner) track.findViewById(R.id.track_color)).setSelection(2); // Blue
        ((Spinner) track.findViewById(R.id.track_width)).setSelection(1); // 6
        track.findViewById(R.id.submit).performClick();
        Activity map = TestSupport.follow(track);
        ShadowLooper.idleMainLooper();
        Polyline path = null;
        ParkingMarkersClusterer parking = null;
        for (Overlay overlay : ((MapView) map.findViewById(R.id.mapView)).getOverlays()) {
            if (overlay instanceof Polyline) path = (Polyline) overlay;
            if (overlay instanceof ParkingMarkersClusterer && parking == null) parking = (ParkingMarkersClusterer) overlay;
        }
        assertEquals(28, path.getPoints().size());
        assertEquals(0xFF0000FF, path.getColor());
        assertEquals(6f, path.getWidth(), 0);
        assertEquals(1, parking.getItems().size());
        assertEquals(LAT + 4200 / M_PER_DEG, parking.getItem(0).getPosition().getLatitude(), 1e-5);
        assertTrue(parking.getItem(0).getTitle().startsWith("2001-06-12 ")); // the stop's date
        // trips of 300 s, 180 s and 360 s, the last one up to the last fix
        assertEquals("14m 0s", ((TextView) map.findViewById(R.id.info_track_view_time)).getText().toString());
        assertEquals("8.40 km", ((TextView) map.findViewById(R.id.info_track_view_distance)).getText().toString());

        // The unit comes preselected (as from unit info); a range holding one fix is refused.
        Intent again = new Intent(track.getIntent()).putExtra("unit", (Unit) units.getSelectedItem());
        TrackActivity second = Robolectric.buildActivity(TrackActivity.class, again).setup().get();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(VAN_ID, second.getUnitId());
        pick(second.findViewById(R.id.time_from), t0 + 7140);
        pick(second.findViewById(R.id.time_to), t0 + 7260);
        second.findViewById(R.id.submit).performClick();
        TestSupport.waitFor("the error", () -> ShadowToast.showedToast("No messages for the specified time period"));
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    @Test
    public void createTrackDropsZeroFixesAndSpeedJumps() throws Exception {
        long t0 = 992426400L; // 2001-06-13 10:00:00 UTC
        List<double[]> fixes = new ArrayList<>();
        fixes.add(fix(0, 0, 36));
        fixes.add(fix(60, 600, 36));
        fixes.add(new double[]{120, 0.5, 0.3, 36}); // lat and lon in [0, 1): a zero fix
        fixes.add(fix(180, 1200, 36));
        fixes.add(fix(240, 1800, 36));
        fixes.add(fix(300, 9000, 36));    // 120 m/s from the last kept fix: dropped
        fixes.add(fix(360, 2400, 36));    // 5 m/s from the last kept fix: kept
        fixes.add(fix(420, 3000, 36));
        fixes.add(fix(480, 3600, 36));
        fixes.add(fix(540, 20000, 36));   // 273 m/s: dropped
        fixes.add(fix(600, 20600, 36));   // and the fixes after it, as far from the last kept one
        fixes.add(fix(660, 21200, 36));
        fixes.add(fix(720, 21800, 36));
        fixes.add(fix(780, 22400, 36));
        sendFixes(t0, fixes);

        List<Pair<Double, List<Message>>> result = new ArrayList<>();
        new ModelImpl().createTrack(MainPrefs.INSTANCE.getServerDns(), MainPrefs.INSTANCE.getServerType(), session.getSid(),
                VAN_ID, t0, t0 + 780).subscribe(result::add);
        TestSupport.waitFor("the track", () -> !result.isEmpty());
        List<Long> times = new ArrayList<>();
        for (Message m : result.get(0).second) times.add(m.getTime() - t0);
        assertEquals("[0, 60, 180, 240, 360, 420, 480]", times.toString());
        // six hops of 600 m between the kept fixes
        assertEquals(3600, result.get(0).first, 5);
    }

    /** {seconds after the start, lat, lon, speed} of a fix {@code north} metres north of LAT/LON. */
    private static double[] fix(int second, int north, int speed) {
        return new double[]{second, LAT + north / M_PER_DEG, LON, speed};
    }

    private static Message message(long time, double lat, double lon, int speed) {
        return new Gson().fromJson(String.format(Locale.ROOT, "{\"time\":%d,\"lat\":%f,\"lon\":%f,\"speed\":%d}", time, lat, lon, speed), Message.class);
    }

    /** Sends the fixes as Van 2 to the stand-in's Wialon IPS tracker port in one batch. */
    private void sendFixes(long t0, List<double[]> fixes) throws Exception {
        DateTimeFormatter format = DateTimeFormatter.ofPattern("ddMMyy;HHmmss").withZone(ZoneOffset.UTC);
        StringBuilder batch = new StringBuilder("#B#");
        for (double[] f : fixes)
            batch.append(format.format(Instant.ofEpochSecond(t0 + (long) f[0])))
                    .append(String.format(Locale.ROOT, ";%s;N;%s;E;%d;0;800;9|", nmea(f[1]), nmea(f[2]), (int) f[3]));
        try (Socket socket = new Socket("127.0.0.1", server.getTrackerPort());
             BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
             Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8)) {
            out.write("#L#" + VAN_UID + ";NA\r\n" + batch + "\r\n");
            out.flush();
            assertEquals("#AL#1", in.readLine());
            assertEquals("#AB#" + fixes.size(), in.readLine());
        }
    }

    /** Degrees as DDDMM.MMMM. */
    private static String nmea(double degrees) {
        int whole = (int) degrees;
        return String.format(Locale.ROOT, "%d%07.4f", whole, (degrees - whole) * 60);
    }

    /** Sets a DateTimeView of TrackActivity through its date and time pickers, to the minute. */
    private static void pick(ViewGroup dateTime, long epochSecond) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(epochSecond * 1000);
        dateTime.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        dateTime.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }
}
