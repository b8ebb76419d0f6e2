package com.selrivio.trackingm.engine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvizo.trackingm.core.mvp.model.ModelImpl;
import com.lorvizo.trackingm.core.mvp.model.data.Session;
import com.selrivio.trackingm.engine.ui.activity.MainActivity;
import com.selrivio.trackingm.engine.ui.activity.MapActivity;
import com.selrivio.zain.bisalameh.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.PlatformServer;
import stubserver.State;

/** What ObjectsTest and MapTest share: a signed-in session, opening screens as the app joins them. */
abstract class ScreenTestBase {

    private final List<ActivityController<?>> opened = new ArrayList<>();
    PlatformServer server;
    Session session;

    @Before
    public void setUp() {
        server = TestSupport.start();
        TestSupport.grantPermissions();
        session = new ModelImpl().login("", "", TestSupport.LOGIN, TestSupport.PASSWORD).toBlocking().first();
        MainPrefs.INSTANCE.setAutomaticUpdate(false);
    }

    /** Destroyed screens stop their presenters, so no refresh keeps running into the next test. */
    @After
    public void tearDown() {
        for (ActivityController<?> controller : opened) controller.pause().stop().destroy();
    }

    <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** Waits for the screen the activity starts and opens it. */
    @SuppressWarnings("unchecked")
    Activity follow(Activity from) {
        TestSupport.waitFor("the screen after " + from.getClass().getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            return open((Class<Activity>) Class.forName(next.getComponent().getClassName()), next);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    Activity openMenuTile(int tile) {
        Activity menu = open(MainActivity.class, new Intent().putExtra("session", session));
        tap(menu.findViewById(R.id.gv_menu), tile);
        return follow(menu);
    }

    /**
     * Creates and starts MapActivity and lays its map out before any reply is handled, as on a device
     * (Robolectric may lay it out only after the presenter's first reply has zoomed a map of no size).
     */
    MapActivity openMap(Intent intent) {
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class, intent).create().start();
        opened.add(controller);
        MapView map = controller.get().findViewById(R.id.mapView);
        map.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        map.layout(0, 0, 480, 640);
        return controller.get();
    }

    /** Ends the session on the platform, as when it expires: its requests are refused from then on. */
    void closeSession() {
        new ModelImpl().logout("", "", session.getSid()).toBlocking().first();
    }

    /** Waits until n toasts were shown (the last with this text) and returns the ms since start. */
    static long waitToasts(int n, String text, long start) {
        TestSupport.waitFor(n + " toasts", () -> ShadowToast.shownToastCount() >= n);
        assertEquals(text, ShadowToast.getTextOfLatestToast());
        return System.currentTimeMillis() - start;
    }

    State.Msg last(String unitId) {
        List<State.Msg> msgs = server.unitMessages(unitId);
        return msgs.get(msgs.size() - 1);
    }

    static void tap(AdapterView<?> list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Waits until the list shows exactly these texts in the row view with this id. */
    static void waitRows(ListView list, int id, String... rows) {
        TestSupport.waitFor("rows " + Arrays.toString(rows), () -> {
            ListAdapter adapter = list.getAdapter();
            String[] shown = new String[adapter == null ? 0 : adapter.getCount()];
            for (int i = 0; i < shown.length; i++)
                shown[i] = ((TextView) adapter.getView(i, null, list).findViewById(id)).getText().toString();
            return Arrays.equals(rows, shown);
        });
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
