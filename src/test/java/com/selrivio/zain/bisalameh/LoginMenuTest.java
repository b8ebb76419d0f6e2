/*
 * Drives the branded log-in and menu screens under Robolectric against the PlatformServer that
 * TestSupport starts, and checks what each user step leaves behind: the session put in the intent,
 * the saved credentials, the Group rows cached in Realm, the push tokens the server holds, and the
 * toasts or activities started. setUp removes the app's Firebase token from the server, which
 * keeps its state between tests, so each test can wait for the menu to register that token again.
 * The private helpers cache a Group, count cached groups, open the menu and tap tiles, and
 * assertTiles is public static so other tests can check the grid with their own icons.
 */
package com.selrivio.zain.bisalameh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.lorvizo.trackingm.core.mvp.model.ModelImpl;
import com.lorvizo.trackingm.core.mvp.model.api.ApiModule;
import com.lorvizo.trackingm.core.mvp.model.data.GeoItem;
import com.lorvizo.trackingm.core.mvp.model.data.Group;
import com.lorvizo.trackingm.core.mvp.model.data.Session;
import com.lorvizo.trackingm.core.mvp.presenter.MainPresenterImpl;
import com.lorvizo.trackingm.core.mvp.view.MainView;
import com.selrivio.trackingm.engine.MainPrefs;
import com.selrivio.trackingm.engine.ui.activity.SettingsActivity;
import com.selrivio.trackingm.engine.ui.adapter.GridViewCustomAdapter.GridMenu;
import com.selrivio.zain.bisalameh.ui.activity.LoginActivity;
import com.selrivio.zain.bisalameh.ui.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.realm.Realm;
import stubserver.PlatformServer;

/** The branded screens: log-in, menu with push token, feedback, log-out. */
@RunWith(RobolectricTestRunner.class)
public class LoginMenuTest {

    /**
     * Read through getState() to see which push tokens the server holds for the login.
     */
    private PlatformServer server;
    /**
     * The app's own Firebase token: openMenu waits for it to appear on the server, and the log-out
     * tests check that it is gone.
     */
    private String token;

    @Before
    public void setUp() {
        server = TestSupport.start();
        token = MainPrefs.INSTANCE.getFirebaseToken();
        // the stand-in keeps its state between tests: start without this token
        new com.lorvizo.trackingm.push.core.mvp.model.ModelImpl()
                .delPush(TestSupport.LOGIN, TestSupport.PASSWORD, token, "example-app").toBlocking().first();
    }

    /** Ten tiles in GRID_MENU_* order with their titles and the given icons. */
    public static void assertTiles(Activity menu, int... icons) {
        // Titles are indexed by tile position, so the icons must be passed in the same order; with
        // fewer than ten icons the loop throws ArrayIndexOutOfBoundsException.
        int[] titles = {R.string.objects_list, R.string.tracks, R.string.map, R.string.tracking, R.string.geozones,
                R.string.notifications, R.string.driver_quality, R.string.reports, R.string.settings, R.string.feedback};
        GridView grid = menu.findViewById(R.id.gv_menu);
        assertEquals(10, grid.getCount());
        for (int i = 0; i < 10; i++) {
            GridMenu tile = (GridMenu) grid.getItemAtPosition(i);
            assertEquals(menu.getString(titles[i]), tile.getTitle());
            assertEquals(icons[i], tile.getIconRes());
        }
    }

    /**
     * Parses one Group with id "1" through the API's Gson and writes it with copyToRealmOrUpdate,
     * so calling this twice still leaves a single row.
     */
    private static void cacheGroup() {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> r.copyToRealmOrUpdate(ApiModule.getInstance().getGson().fromJson("{\"id\":\"1\",\"name\":\"cached\"}", Group.class)));
    }

    /**
     * Counts every Group row; the tests read 0 as the cache being cleared and 1 as the cache being
     * kept.
     */
    private static long cachedGroups() {
        return Realm.getDefaultInstance().where(Group.class).count();
    }

    private MainActivity openMenu(Session session) {
        MainActivity menu = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("session", session)).setup().get();
        // Blocks until the server lists the token for the login, which shows that the menu
        // registered push again after setUp removed the token.
        TestSupport.waitFor("the push token", () -> server.getState().tokens(TestSupport.LOGIN).contains(token));
        return menu;
    }

    private static Session login() {
        // toBlocking().first() rethrows any login error, so a test fails at once if the server
        // refuses the credentials.
        return new ModelImpl().login("", "", TestSupport.LOGIN, TestSupport.PASSWORD).toBlocking().first();
    }

    private static void tile(Activity menu, int position) {
        GridView grid = menu.findViewById(R.id.gv_menu);
        // The adapter's own view for that position is passed as the clicked view, so a click
        // handler that reads the view gets a real tile.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    @Test
    public void loginOpensMenuWithSessionAndRegistersPushToken() {
        TestSupport.grantPermissions();
        // Preset credentials and a cached group: the form must show the saved values, and a
        // successful log-in must clear the group cache, which is asserted below.
        MainPrefs.INSTANCE.setLogin("fleet_manager");
        MainPrefs.INSTANCE.setPassword("fleet-pass-2");
        cacheGroup();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText user = login.findViewById(R.id.input_login);
        EditText password = login.findViewById(R.id.input_password);
        assertEquals("fleet_manager", user.getText().toString());
        assertEquals("fleet-pass-2", password.getText().toString());

        user.setText(TestSupport.LOGIN);
        password.setText(TestSupport.PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        // The log-in runs asynchronously: waitFor polls peekNextStartedActivity, and only then is
        // the intent taken off the queue with getNextStartedActivity.
        TestSupport.waitFor("the menu", () -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Session session = next.getParcelableExtra("session");
        assertTrue(session.getSid().startsWith(TestSupport.LOGIN + ":"));
        assertEquals(0, cachedGroups());
        // A successful log-in saves the typed credentials over the preset ones.
        assertEquals(TestSupport.LOGIN, MainPrefs.INSTANCE.getLogin());
        assertEquals(TestSupport.PASSWORD, MainPrefs.INSTANCE.getPassword());

        MainActivity menu = openMenu(session);
        assertTiles(menu, R.mipmap.ic_object_list, R.mipmap.ic_tracks, R.mipmap.ic_map, R.mipmap.ic_tracker,
                R.mipmap.ic_geozones, R.mipmap.ic_notification, R.mipmap.ic_driver_quality, R.mipmap.ic_reports,
                R.mipmap.ic_settings, R.mipmap.ic_feedback);
        ImageView banner = menu.findViewById(R.id.banner);
        assertEquals(R.drawable.logo, shadowOf(banner.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void loginNeedsPermissionsAndShowsServerMessageOnWrongPassword() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.input_password)).setText("wrong");
        login.findViewById(R.id.btn_login).performClick();
        ShadowLooper.idleMainLooper();
        // No permissions have been granted yet, so the click leaves no toast.
        assertNull(ShadowToast.getLatestToast());

        TestSupport.grantPermissions();
        login.findViewById(R.id.btn_login).performClick();
        // Once permissions are granted the same click reaches the server, which refuses the
        // password "wrong"; its message becomes the toast, no activity starts, and the saved
        // password is not replaced.
        TestSupport.waitFor("the error", () -> ShadowToast.getLatestToast() != null);
        assertEquals("Invalid user name or password", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(TestSupport.PASSWORD, MainPrefs.INSTANCE.getPassword());
    }

    @Test
    public void settingsAndFeedbackTiles() {
        MainActivity menu = openMenu(login());
        // Position 8 is settings and 9 is feedback, in the order that assertTiles checks.
        tile(menu, 8);
        assertEquals(SettingsActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        tile(menu, 9);
        // Feedback goes through a chooser whose EXTRA_INTENT holds the e-mail intent with its
        // type, recipient and subject.
        Intent chooser = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send e-mail", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"info@feedback.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /** With groups or geo items cached, a tap opens its screen once, though the cache changes later. */
    @Test
    public void cachedTilesOpenTheirScreenOnce() {
        Session session = login();
        cacheGroup();
        GeoItem zone = new GeoItem();
        zone.setId(1);
        zone.setName("Depot");
        zone.setType("poi");
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> r.copyToRealm(zone));
        List<String> shown = new ArrayList<>();
        // A dynamic Proxy stands in for MainView: it records the name of each show* call, returns
        // the session from getSession and returns null from every other method.
        MainPresenterImpl presenter = new MainPresenterImpl(null, (MainView) Proxy.newProxyInstance(MainView.class.getClassLoader(),
                new Class<?>[]{MainView.class}, (proxy, method, args) -> {
                    if (method.getName().startsWith("show")) shown.add(method.getName());
                    return method.getName().equals("getSession") ? session : null;
                }));
        presenter.onMapButtonClick();
        ShadowLooper.idleMainLooper();
        // Each tap is followed by a change to the cached table and an idle of the main looper, so
        // any listener on that data runs before the assert; a second showMap or showGeoItems would
        // show the screen opening again.
        realm.executeTransaction(r -> r.copyToRealmOrUpdate(ApiModule.getInstance().getGson().fromJson("{\"id\":\"9\",\"name\":\"more\"}", Group.class)));
        ShadowLooper.idleMainLooper();
        presenter.onGeoItemsButtonCkick();
        ShadowLooper.idleMainLooper();
        realm.executeTransaction(r -> r.where(GeoItem.class).findFirst().setName("Depot 2"));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("showMap", "showGeoItems"), shown);
        // Stops the presenter before the test's Realm instance is closed.
        presenter.onStop();
        realm.close();
    }

    @Test
    public void secondBackPressWithinTwoSecondsLogsOut() throws InterruptedException {
        Session session = login();
        MainActivity menu = openMenu(session);
        cacheGroup();
        menu.onBackPressed();
        assertEquals("Press Back again to log out", ShadowToast.getTextOfLatestToast());
        // Sleeping 2100 ms lets the two-second window lapse, so this press only shows the toast
        // again (two toasts in all) and the next press, made at once, logs out.
        Thread.sleep(2100);
        menu.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());

        menu.onBackPressed();
        // Log-out finishes the menu asynchronously; afterwards the group cache is empty, the token
        // is gone from the server, and the old sid is refused with "Invalid session".
        TestSupport.waitFor("the menu to close", menu::isFinishing);
        assertEquals(0, cachedGroups());
        assertFalse(server.getState().tokens(TestSupport.LOGIN).contains(token));
        try {
            new ModelImpl().getGroups("", "", session.getSid()).toBlocking().first();
            throw new AssertionError("the session still works");
        } catch (RuntimeException e) {
            assertEquals("Invalid session", e.getMessage());
        }
    }

    @Test
    public void logoutRefusedByServerStillClosesMenuAndKeepsCache() {
        Session session = login();
        MainActivity menu = openMenu(session);
        // Ends the session on the server first, so the menu's log-out call is refused; the menu
        // still closes and the token is still removed, but the cached group is kept.
        new ModelImpl().logout("", "", session.getSid()).toBlocking().first();
        cacheGroup();
        menu.onBackPressed();
        menu.onBackPressed();
        TestSupport.waitFor("the menu to close", menu::isFinishing);
        assertEquals(1, cachedGroups());
        assertFalse(server.getState().tokens(TestSupport.LOGIN).contains(token));
    }
}
