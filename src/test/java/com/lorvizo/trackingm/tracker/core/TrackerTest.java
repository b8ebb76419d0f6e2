/*
 * Runs the tracker end to end under Robolectric. The menu opens TrackingActivity, its switch
 * starts and stops MainService, and the service stores GPS fixes as Position rows in the default
 * Realm (the black box) and sends them through a ClientController to PlatformServer's tracker
 * port. Other tests drive ClientController directly against small in-test socket servers that
 * refuse records, close or reset. Progress is observed through TestSupport.waitFor by polling
 * Realm, server.unitMessages and the local broadcasts collected by broadcasts(). tearDown destroys
 * any live service and stops every controller made, so no connection outlives its test.
 */
package com.lorvizo.trackingm.tracker.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.GridView;

import com.lorvizo.trackingm.tracker.core.model.Position;
import com.lorvizo.trackingm.tracker.core.network.ClientController;
import com.selrivio.trackingm.engine.ui.activity.TrackingActivity;
import com.selrivio.zain.bisalameh.R;
import com.selrivio.zain.bisalameh.TestSupport;
import com.selrivio.zain.bisalameh.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import io.realm.Realm;
import stubserver.PlatformServer;
import stubserver.State;

/** The tracker screen switches MainService, which reports fixes to the stand-in's tracker port. */
@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

    /** The stand-in's unit for this phone, which has no other messages. */
    private static final String UNIT = "104", UID = "860000000000104";
    /** Fixes are dated from an hour ago: the black box drops positions older than a day. */
    private static final long T0 = System.currentTimeMillis() / 1000 * 1000 - 3_600_000L;

    private PlatformServer server;
    private Application app;
    private LocationManager locationManager;
    private Realm realm;
    /**
     * Set to null by a test that destroys the service itself, so that tearDown does not destroy it
     * a second time.
     */
    private ServiceController<MainService> service;
    /**
     * Every controller made by controller(), all stopped in tearDown.
     */
    private final List<ClientController> controllers = new ArrayList<>();
    /**
     * The System.nanoTime of each onCloseSession from any controller in the test, used to measure
     * the spacing between retries.
     */
    private final List<Long> closedAt = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        // A fresh server for each test supplies the tracker port and the unit messages that
        // message and received read.
        server = TestSupport.start();
        TestSupport.grantPermissions();
        app = RuntimeEnvironment.getApplication();
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        realm = Realm.getDefaultInstance();
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        for (ClientController controller : controllers) controller.stop();
        // Closes the instance opened in setUp.
        realm.close();
    }

    @Test
    public void trackerScreenSwitchesTheServiceThatReportsFixes() {
        List<Intent> broadcasts = broadcasts();
        Activity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((GridView) menu.findViewById(R.id.gv_menu)).performItemClick(null, 3, 3);
        // Position 3 of the menu grid must start TrackingActivity; the started intent is then used
        // to build that activity.
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(TrackingActivity.class.getName(), next.getComponent().getClassName());
        Activity tracking = Robolectric.buildActivity(TrackingActivity.class, next).setup().get();
        // TrackingActivity puts its fragment in android.R.id.content, so it is looked up there.
        PreferenceFragment screen = (PreferenceFragment) tracking.getFragmentManager().findFragmentById(android.R.id.content);
        EditTextPreference port = (EditTextPreference) screen.findPreference("tracker_port");
        SwitchPreference onOff = (SwitchPreference) screen.findPreference("tracker_switch_service");
        ((EditTextPreference) screen.findPreference("tracker_uid")).setText(UID);
        ((ListPreference) screen.findPreference("tracker_server_type")).setValue("other_server");
        port.setText(String.valueOf(server.getTrackerPort()));
        // Turning the switch on starts MainService with the values on the screen and locks the
        // port and uid fields while it runs.
        onOff.setChecked(true);
        assertFalse(port.isEnabled() || screen.findPreference("tracker_uid").isEnabled());

        // A row dated two days before T0, kept for the final check that rows older than a day are
        // dropped.
        realm.executeTransaction(r -> r.copyToRealm(Position.formLocation(fix(-2 * 86400, 0, 0)))); // two days old
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(0, 0, 0));
        // The service is built from the exact intent the switch started, so it receives the
        // settings chosen on the screen.
        service = Robolectric.buildService(MainService.class, shadowOf(tracking).getNextStartedService()).create().startCommand(0, 1);
        // 10 m/s reaches the server as 36, that is 10 × 3.6 km/h, at the fixed coordinates used by
        // fix().
        shadowOf(locationManager).simulateLocation(fix(5, 10, 90));
        // a fix that comes before the session opens waits in the black box for the next sync
        TestSupport.waitFor("the session", () -> sessions(broadcasts, "opened") == 1);
        // Moves the main looper's clock a minute ahead so that delayed tasks posted there run; the
        // next wait relies on this for the stored fix to go out.
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        TestSupport.waitFor("the position on the server", () -> received(T0 + 5_000) > 0);
        // Matched by whole seconds, since server messages carry times in seconds.
        State.Msg msg = message(T0 + 5_000);
        assertEquals(31.96, msg.lat, 1e-6);
        assertEquals(35.92, msg.lon, 1e-6);
        assertEquals(36, msg.speed);
        // The row becomes marked sent once the position has reached the server.
        TestSupport.waitFor("the acknowledgement", () -> isSent(T0 + 5_000));
        // Only the two-day-old row lies below T0, so a count of 0 shows it was removed.
        assertEquals(0, realm.where(Position.class).lessThan("time", T0).count()); // older than a day: dropped

        onOff.setChecked(false);
        // Turning the switch off must stop MainService and unlock the port field.
        assertEquals(MainService.class.getName(), shadowOf(tracking).getNextStoppedService().getComponent().getClassName());
        assertTrue(port.isEnabled());
        service.destroy();
        service = null;
        // After destroy, no location listener may remain registered.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void blackBoxStoresOnlyFixesThatPassTheFilter() throws Exception {
        // A port taken and freed at once, so any connection to it is refused.
        ServerSocket free = new ServerSocket(0);
        free.close(); // no session, so the fixes stay unsent
        startService(true, free.getLocalPort());
        // first fix; same speed and course; new course; new speed; same again 300 s later; 306 s later
        int[][] fixes = {{0, 10, 90}, {10, 10, 90}, {20, 10, 180}, {30, 12, 180}, {330, 12, 180}, {336, 12, 180}};
        // Kept fixes are 0 (first fix), 20 (course 90 to 180), 30 (speed 10 to 12) and 336 (306 s
        // after 30). Fix 10 repeats fix 0, and 330 comes exactly 300 s after 30, which is not
        // enough.
        for (int[] f : fixes) shadowOf(locationManager).simulateLocation(fix(f[0], f[1], f[2]));
        // The wait is on 336, the last fix sent in; the list below takes the rows in the order
        // findAll returns them.
        TestSupport.waitFor("the last fix stored", () -> realm.where(Position.class).equalTo("time", T0 + 336_000).findFirst() != null);
        List<Long> stored = new ArrayList<>();
        for (Position p : realm.where(Position.class).findAll()) {
            assertFalse(p.isSend());
            stored.add((p.getTime() - T0) / 1000);
        }
        assertEquals(Arrays.asList(0L, 20L, 30L, 336L), stored);
    }

    @Test
    public void blackBoxSendsUnsentFixesInBatchesOfTwentyAndMarksThemSent() {
        List<Intent> broadcasts = broadcasts();
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(0, 0, 0));
        startService(true, server.getTrackerPort());
        // the session is open and the first (empty) sync has run
        TestSupport.waitFor("the session", () -> sessions(broadcasts, "opened") == 1 && broadcasts.stream().anyMatch(i -> i.hasExtra("bboxCount")));
        // 45 unsent rows, 200 to 244 s after T0, land in the box after the first sync has run, so
        // only a later sync can send them.
        realm.executeTransaction(r -> {
            for (int i = 0; i < 45; i++) r.copyToRealmOrUpdate(Position.formLocation(fix(200 + i, 10, 90)));
        });

        // Advances the clock so the next sync runs; the wait that follows covers the remaining
        // batches.
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        TestSupport.waitFor("all marked sent", () -> realm.where(Position.class).equalTo("isSend", false).count() == 0);
        List<Integer> batches = new ArrayList<>();
        for (Intent i : broadcasts)
            if (i.getFlags() == MainService.STORAGE_PROVIDER && i.hasExtra("positions"))
                batches.add(i.getParcelableArrayExtra("positions").length);
        // The 45 rows go out as 20 + 20 + 5, read from the STORAGE_PROVIDER broadcasts that carry
        // positions.
        assertEquals(Arrays.asList(20, 20, 5), batches);
        // Each position arrives exactly once, so no batch was sent twice.
        for (int i = 0; i < 45; i++) assertEquals(1, received(T0 + (200 + i) * 1000L));
    }

    @Test
    public void fixesStoredWhileOfflineGoOutAsABatchOnceTheNetworkIsBack() {
        List<Intent> broadcasts = broadcasts();
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(0, 0, 0));
        startService(true, server.getTrackerPort());
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager network = shadowOf(connectivity);
        // Both callbacks must be registered before they can be told that the network was lost.
        TestSupport.waitFor("the session and both network callbacks", () -> sessions(broadcasts, "opened") == 1 && network.getNetworkCallbacks().size() == 2);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        Network active = connectivity.getActiveNetwork();
        // The active network is reported as disconnected and every callback receives onLost, which
        // must close the session.
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, online.getType(), 0, false, NetworkInfo.State.DISCONNECTED));
        for (ConnectivityManager.NetworkCallback callback : network.getNetworkCallbacks()) callback.onLost(active);
        TestSupport.waitFor("the session closed", () -> sessions(broadcasts, "closed") > 0);

        int[][] fixes = {{400, 10, 90}, {410, 10, 180}, {420, 12, 180}};
        for (int[] f : fixes) shadowOf(locationManager).simulateLocation(fix(f[0], f[1], f[2]));
        // Each of the three fixes differs from the one before it in speed or course, so all pass
        // the filter and wait unsent.
        TestSupport.waitFor("the fixes stored", () -> realm.where(Position.class).equalTo("isSend", false).count() == 3);
        network.setActiveNetworkInfo(online);
        // Restoring the network and calling onAvailable must open a second session.
        for (ConnectivityManager.NetworkCallback callback : network.getNetworkCallbacks()) callback.onAvailable(active);
        TestSupport.waitFor("the session again", () -> sessions(broadcasts, "opened") == 2);
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        TestSupport.waitFor("the fixes marked sent", () -> realm.where(Position.class).equalTo("isSend", false).count() == 0);
        // The three stored fixes leave together in one batch of 3.
        assertTrue(broadcasts.stream().anyMatch(i -> i.hasExtra("positions") && i.getParcelableArrayExtra("positions").length == 3));
        for (int[] f : fixes) assertTrue(received(T0 + f[0] * 1000L) > 0); // twice if its ack comes after the next sync
        // the writer of the lost connection has ended
        TestSupport.waitFor("one writer thread", () -> Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getName().endsWith("Connection$WriteStreamThread")).count() == 1);
    }

    @Test
    public void controllerMatchesAcknowledgementsInOrderAndEndsARefusedSession() {
        List<Object> refusedEvents = new CopyOnWriteArrayList<>();
        // The server refuses this uid, so the controller must report the session closed and stay
        // disconnected.
        ClientController refused = controller(server.getTrackerPort(), "000000000000000", refusedEvents);
        TestSupport.waitFor("the refused session closed", () -> refusedEvents.contains("closed"));
        assertFalse(refused.isConnected());

        List<Object> events = new CopyOnWriteArrayList<>();
        ClientController controller = controller(server.getTrackerPort(), UID, events);
        TestSupport.waitFor("the session", () -> events.contains("opened"));
        Position p1 = Position.formLocation(fix(100, 1, 0)), p2 = Position.formLocation(fix(101, 2, 0));
        Position[] batch = {Position.formLocation(fix(102, 3, 0)), Position.formLocation(fix(103, 4, 0))};
        // One position, then a batch of two, then another position are sent back to back. The
        // answers must reach the listener in that same order, each paired with what was sent.
        controller.sendPosition(p1);
        controller.sendBBox(batch);
        controller.sendPosition(p2);
        TestSupport.waitFor("three answers", () -> events.size() == 4);
        assertEquals(Arrays.asList("opened", p1, Arrays.asList(batch), p2), events);
        // The batch's second position reached the server exactly once.
        assertEquals(1, received(T0 + 103_000));
    }

    @Test
    public void recordsTheServerRefusesAreNotTakenAsSent() throws Exception {
        ServerSocket refusing = new ServerSocket(0);
        // Answers login lines starting with #L# with #AL#1, single records (#D#) with #AD#-1, and
        // anything else, which means the batches, with #AB#1.
        Thread serve = new Thread(() -> { // takes the login, refuses every record, counts one record of each batch
            try (Socket client = refusing.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                for (String line; (line = in.readLine()) != null; client.getOutputStream().flush())
                    client.getOutputStream().write((line.startsWith("#L#") ? "#AL#1\r\n" : line.startsWith("#D#") ? "#AD#-1\r\n" : "#AB#1\r\n").getBytes());
            } catch (Exception ended) {
            }
        });
        // Runs as a daemon so a thread left blocked in accept or readLine cannot keep the JVM
        // running.
        serve.setDaemon(true);
        serve.start();
        List<Object> events = new CopyOnWriteArrayList<>();
        ClientController controller = controller(refusing.getLocalPort(), UID, events);
        TestSupport.waitFor("the session", () -> events.contains("opened"));
        Position[] taken = {Position.formLocation(fix(103, 4, 0))};
        controller.sendPosition(Position.formLocation(fix(100, 1, 0)));
        controller.sendBBox(new Position[]{Position.formLocation(fix(101, 2, 0)), Position.formLocation(fix(102, 3, 0))});
        controller.sendBBox(taken);
        TestSupport.waitFor("the last answer", () -> events.size() == 2);
        // Neither the refused single record nor the two-record batch answered with #AB#1 is
        // reported. Only the one-record batch, whose answered count matches its size, is reported.
        assertEquals(Arrays.asList("opened", Arrays.asList(taken)), events);
        refusing.close();
    }

    @Test
    public void serviceWithoutALastKnownFixStillOpensTheSessionAndIsRestartedWithItsSettings() {
        List<Intent> broadcasts = broadcasts();
        // This intent sets no bbox extra, and no last known location is set either.
        Intent intent = new Intent(app, MainService.class).putExtra("host", "127.0.0.1")
                .putExtra("port", server.getTrackerPort()).putExtra("uid", UID);
        service = Robolectric.buildService(MainService.class, intent).create();
        // START_REDELIVER_INTENT makes Android restart the service with this same intent if it is
        // killed.
        assertEquals(Service.START_REDELIVER_INTENT, service.get().onStartCommand(intent, 0, 1));
        TestSupport.waitFor("the session", () -> sessions(broadcasts, "opened") == 1);
    }

    @Test
    public void controllerReconnectsAfterTheServerClosesOrResetsTheConnection() throws Exception {
        for (boolean reset : new boolean[] {false, true}) {
            ServerSocket closing = new ServerSocket(0);
            AtomicInteger accepted = new AtomicInteger();
            Thread accept = new Thread(() -> {
                try {
                    while (true) try (Socket client = closing.accept()) { // reads the login, then closes
                        accepted.incrementAndGet();
                        new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
                        // Enabling linger with a zero timeout makes close send a reset instead of
                        // a normal close.
                        if (reset) client.setSoLinger(true, 0);
                    }
                } catch (Exception ended) {
                }
            });
            accept.setDaemon(true);
            accept.start();
            List<Object> events = new CopyOnWriteArrayList<>();
            ClientController controller = controller(closing.getLocalPort(), UID, events);
            // The controller must notice the closed connection and connect again, giving a second
            // accept and a second opened event.
            TestSupport.waitFor("closed and opened again", () -> accepted.get() >= 2 && Collections.frequency(events, "opened") >= 2);
            // A closed event must come after the first opened one.
            assertTrue(events.indexOf("closed") > 0);
            controller.stop();
            closing.close();
        }
    }

    @Test
    public void controllerRetriesAnUnreachableServerOnceASecondUntilStopped() throws Exception {
        ServerSocket free = new ServerSocket(0);
        free.close(); // nothing listens on its port now
        // Every connection to the freed port fails, so each attempt ends in onCloseSession.
        ClientController controller = controller(free.getLocalPort(), UID, new CopyOnWriteArrayList<>());
        TestSupport.waitFor("two failed connects", () -> closedAt.size() >= 2);
        // Two failures must be at least one second apart, measured in nanoseconds.
        assertTrue(closedAt.get(1) - closedAt.get(0) >= TimeUnit.SECONDS.toNanos(1));
        controller.stop();
        // After stop, no thread named SocketConnection may remain, so no further attempts happen.
        TestSupport.waitFor("no more connects", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("SocketConnection")));
    }

    private ClientController controller(int port, String uid, List<Object> events) {
        ClientController controller = new ClientController(app, new ClientController.OnEventListener() {
            @Override
            public void onOpenSession() {
                events.add("opened");
            }

            @Override
            public void onCloseSession() {
                events.add("closed");
                closedAt.add(System.nanoTime());
            }

            @Override
            public void onAnswerPosition(Position position) {
                events.add(position);
            }

            @Override
            public void onAnswerBBox(Position[] positions) {
                events.add(Arrays.asList(positions));
            }
        }, "127.0.0.1", port, uid, null);
        controllers.add(controller);
        controller.start();
        return controller;
    }

    private List<Intent> broadcasts() {
        List<Intent> broadcasts = new CopyOnWriteArrayList<>();
        // Collects every local broadcast whose action is the package name; session states, batches
        // and counts are read from these.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(app.getPackageName()));
        return broadcasts;
    }

    private static long sessions(List<Intent> broadcasts, String state) {
        // Counts the broadcasts whose session extra equals state, for example "opened".
        return broadcasts.stream().filter(i -> state.equals(i.getStringExtra("session"))).count();
    }

    private void startService(boolean blackBox, int port) {
        // The blackBox flag is passed in the bbox extra.
        Intent intent = new Intent(app, MainService.class).putExtra("host", "127.0.0.1")
                .putExtra("port", port).putExtra("uid", UID).putExtra("bbox", blackBox);
        service = Robolectric.buildService(MainService.class, intent).create().startCommand(0, 1);
    }

    /** A GPS fix at one place, the given seconds after T0, with speed in m/s and course. */
    private static Location fix(int seconds, float speed, float bearing) {
        // All fixes share the same place and altitude, so only time, speed and course tell them
        // apart. T0 is a whole second, so time / 1000 in message and received matches exactly.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setTime(T0 + seconds * 1000L);
        location.setElapsedRealtimeNanos(seconds * 1_000_000_000L);
        location.setLatitude(31.96);
        location.setLongitude(35.92);
        location.setSpeed(speed);
        location.setBearing(bearing);
        location.setAltitude(800);
        return location;
    }

    private boolean isSent(long time) {
        // Looks the row up by its time in milliseconds; returns false when the row is missing or
        // not yet sent.
        Position p = realm.where(Position.class).equalTo("time", time).findFirst();
        return p != null && p.isSend();
    }

    private State.Msg message(long time) {
        // The first message of UNIT in that second, or null if there is none.
        for (State.Msg msg : server.unitMessages(UNIT)) if (msg.time == time / 1000) return msg;
        return null;
    }

    private int received(long time) {
        int count = 0;
        // Counts every message of UNIT in that second, so a resent position shows up as 2.
        for (State.Msg msg : server.unitMessages(UNIT)) if (msg.time == time / 1000) count++;
        return count;
    }

    @Test
    public void aClearedOrNonNumericPortKeepsThePreviousPort() {
        Activity tracking = Robolectric.buildActivity(TrackingActivity.class).setup().get();
        PreferenceFragment screen = (PreferenceFragment) tracking.getFragmentManager().findFragmentById(android.R.id.content);
        ((ListPreference) screen.findPreference("tracker_server_type")).setValue("other_server");
        EditTextPreference port = (EditTextPreference) screen.findPreference("tracker_port");
        port.setText("20555");
        // Both an empty text and a text containing a space must leave the saved port at 20555 and
        // put 20555 back into the field.
        for (String text : new String[] {"", "20 555"}) {
            port.setText(text);
            assertEquals(20555, com.selrivio.trackingm.engine.MainPrefs.INSTANCE.getTrackerPort());
            assertEquals("20555", port.getText());
        }
    }
}
