/*
 * Drives the main menu under Robolectric against the test platform. setUp signs in with the
 * configured server address and type, hands the session to MainActivity as the "session" extra,
 * and keeps the menu grid. Each test clicks grid position 5. With push notifications on, the test
 * follows the started screen, waits for the list to fill, and checks the rows, the stored Realm
 * records and the text filter. With them off, it expects a hint toast and no new screen.
 */
package com.selrivio.trackingm.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.lorvizo.trackingm.core.mvp.model.ModelImpl;
import com.lorvizo.trackingm.push.core.mvp.model.data.Notification;
import com.selrivio.trackingm.engine.ui.activity.MainActivity;
import com.selrivio.trackingm.engine.ui.activity.NotificationsActivity;
import com.selrivio.zain.bisalameh.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.realm.Realm;

/** The menu's notifications tile loads the last week's push notifications and lists them. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * The built MainActivity; its shadow records started activities, which both tests read through
     * follow or getNextStartedActivity.
     */
    private Activity menu;
    private GridView tiles;

    @Before
    public void setUp() {
        TestSupport.start();
        // toBlocking().first() waits until login emits, so the session exists before the activity
        // is created from this intent.
        Intent intent = new Intent().putExtra("session", new ModelImpl().login(MainPrefs.INSTANCE.getServerDns(),
                MainPrefs.INSTANCE.getServerType(), TestSupport.LOGIN, TestSupport.PASSWORD).toBlocking().first());
        // setup() runs the activity through create, start and resume, so the grid is laid out and
        // can be clicked.
        menu = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        tiles = menu.findViewById(R.id.gv_menu);
    }

    @Test
    public void tileListsTheLastWeeksNotificationsOfTheUser() {
        // A null view with position and id 5 selects the sixth tile; the menu handler receives
        // position 5.
        tiles.performItemClick(null, 5, 5);
        Activity screen = TestSupport.follow(menu);
        assertEquals(NotificationsActivity.class, screen.getClass());
        ListView list = screen.findViewById(R.id.lv_notifications);
        // The list loads asynchronously, so the test polls until an adapter is set and holds all
        // six rows.
        TestSupport.waitFor("the list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 6);
        List<String> texts = new ArrayList<>();
        // Each row is inflated fresh with a null convertView, and only its name text is collected.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name)).getText().toString());
        // oldest first; the one older than a week (12000 min) and the other user's are left out
        assertEquals(Arrays.asList("Service car is due for service", "Van 1 entered Central depot area",
                "Service car engine turned on", "Van 1 left Central depot area", "Van 2 lost connection",
                "Van 1 exceeded 120 km/h"), texts);
        // stored, for this phone's token
        for (Notification n : Realm.getDefaultInstance().where(Notification.class).findAll())
            assertEquals(FirebaseInstanceId.getInstance().getToken(), n.getIdPhone());
        // the filter narrows the list to the texts that contain it
        ((EditText) screen.findViewById(R.id.input_filter)).setText("Van 1");
        // Only three of the six texts contain "Van 1" (entered, left, exceeded), so a count of 3
        // shows the filter was applied.
        TestSupport.waitFor("the filtered list", () -> list.getAdapter().getCount() == 3);
    }

    @Test
    public void withPushOffTheTileOnlyShowsAHint() {
        // Switching the preference off before the click makes the tile take the hint branch.
        MainPrefs.INSTANCE.setShowPushNotify(false);
        tiles.performItemClick(null, 5, 5);
        // The toast is posted to the main looper; idling it runs that task so ShadowToast records
        // it.
        ShadowLooper.idleMainLooper();
        assertEquals("You must enable push notifications", ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity gives null when nothing was started, which proves the tile opened
        // no screen.
        assertNull(shadowOf(menu).getNextStartedActivity());
    }
}
