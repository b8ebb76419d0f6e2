/*
 * Exercises the engine's entry screens under Robolectric. LoginActivity holds a pager with a
 * password form at 0 and an OAuth web page at 1, chosen by the stored server type, and either path
 * ends with MainActivity started with a Session. The server settings screen is opened for a
 * result; its saved choice is written to MainPrefs and turns the pager. Helpers find a page
 * fragment, read the pager position and take the started menu intent.
 */
package com.selrivio.trackingm.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import com.lorvizo.trackingm.core.mvp.model.data.Server;
import com.lorvizo.trackingm.core.mvp.model.data.Session;
import com.selrivio.trackingm.engine.ui.activity.LoginActivity;
import com.selrivio.trackingm.engine.ui.activity.MainActivity;
import com.selrivio.trackingm.engine.ui.activity.ServerSettingsActivity;
import com.selrivio.trackingm.engine.ui.fragment.BaseAuthFragment;
import com.selrivio.trackingm.engine.ui.fragment.WialonOAuthFragment;
import com.selrivio.zain.bisalameh.LoginMenuTest;
import com.selrivio.zain.bisalameh.TestSupport;
import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The engine screens: the two log-in pages, the server choice and the menu. */
@RunWith(RobolectricTestRunner.class)
public class EngineLoginTest {

    /**
     * Used only in the OAuth test: the redirect carries it whole, and a second URL carries it with
     * two characters dropped.
     */
    private static final String TOKEN = "bf980d0ffb3d9310a082d0d35a099310102b0e84c036cc7ae946b748c9ab4e28ce1ef95e";

    @Before
    public void setUp() {
        TestSupport.start();
        TestSupport.grantPermissions();
    }

    @After
    public void tearDown() {
        // Only the server settings test sets this. Clearing it after every test keeps
        // Robolectric's default spinner behaviour for the others.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    private static <F extends Fragment> F page(LoginActivity login, Class<F> cls) {
        // Searches the fragments the manager holds, both pager pages included, and fails the test
        // if none is of the class.
        for (Fragment f : login.getSupportFragmentManager().getFragments())
            if (cls.isInstance(f)) return cls.cast(f);
        throw new AssertionError("no " + cls.getSimpleName());
    }

    private static int currentPage(LoginActivity login) {
        return ((ViewPager) login.findViewById(R.id.pager)).getCurrentItem();
    }

    private static Session menuSession(Activity login) {
        // getNextStartedActivity removes the intent it returns. So the wait only peeks, and the
        // intent is taken once, after the wait.
        TestSupport.waitFor("the menu", () -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Session session = next.getParcelableExtra("session");
        // A sid prefixed with the test login and ":" shows the session came from a log-in by that
        // user.
        assertTrue(session.getSid().startsWith(TestSupport.LOGIN + ":"));
        return session;
    }

    @Test
    public void passwordPageLogsInAndMenuShowsSessionBanner() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(0, currentPage(login));
        page(login, BaseAuthFragment.class).getView().findViewById(R.id.btn_login).performClick();
        Session session = menuSession(login);

        // the banner is whatever Picasso is asked to load for the menu's banner view
        List<Uri> loads = new ArrayList<>();
        // Picasso keeps its shared instance in the private static field singleton. Setting it here
        // makes the menu use this instance, whose request transformer records each requested URI
        // and returns the request unchanged.
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, new Picasso.Builder(RuntimeEnvironment.getApplication())
                .requestTransformer(request -> {
                    loads.add(request.uri);
                    return request;
                }).build());
        MainActivity menu = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("session", session)).setup().get();
        // Cleared as soon as the menu is built, so later code builds its own Picasso rather than
        // this recording one.
        singleton.set(null, null);
        assertEquals(Uri.parse(session.getBanner()), loads.get(0));
        // The ten tiles are in grid order. Other tests open tiles by this position: 2 is the map,
        // 4 the geozones, 6 driver quality.
        LoginMenuTest.assertTiles(menu, R.drawable.ic_object_list, R.drawable.ic_tracks, R.drawable.ic_map,
                R.drawable.ic_tracker, R.drawable.ic_geozones, R.drawable.ic_notification, R.drawable.ic_driver_quality,
                R.drawable.ic_reports, R.drawable.ic_settings, R.drawable.ic_feedback);
    }

    @Test
    public void oauthRedirectWithTokenLogsInOthersAreLoaded() {
        // Server type "wialon_hosting" makes the login screen open on the OAuth page, index 1.
        MainPrefs.INSTANCE.setServerType("wialon_hosting");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(1, currentPage(login));
        WebView web = (WebView) page(login, WialonOAuthFragment.class).getView();

        // not a redirect with a 72-digit token: the page loads it, no log-in
        String other = "https://hosting.example/login_simple.html?access_token=" + TOKEN.substring(2) + "&user_name=demo_user&svc_error=0";
        // The client claims both URLs, but only this one is handed back to the WebView to load.
        // Idling afterwards starts no activity.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, other));
        assertEquals(other, shadowOf(web).getLastLoadedUrl());
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(login).getNextStartedActivity());

        String redirect = "https://hosting.example/post_login?access_token=" + TOKEN + "&user_name=demo_user&svc_error=0";
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));
        // A redirect path with the full token counts as a log-in and starts the menu with a
        // session.
        menuSession(login);
    }

    @Test
    public void serverSettingsSaveStoresChoiceAndLoginFollowsType() {
        // Robolectric otherwise calls the spinner's selection listener at once, without the selected view
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.settings).performClick();
        // The settings screen is started for a result, so it is read with
        // getNextStartedActivityForResult, which keeps the request for receiveResult.
        TestSupport.waitFor("the server list", () -> shadowOf(login).peekNextStartedActivity() != null);
        ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(ServerSettingsActivity.class.getName(), request.intent.getComponent().getClassName());

        // Built from the same intent the login screen sent, so it gets whatever extras that intent
        // carried.
        ServerSettingsActivity settings = Robolectric.buildActivity(ServerSettingsActivity.class, request.intent).setup().get();
        // Gives the server list time to load and the first selection time to settle.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        Spinner spinner = settings.findViewById(R.id.sp_server);
        EditText dns = settings.findViewById(R.id.input_dns);
        // There are two servers; the first is preselected and its address fills the field.
        assertEquals(2, spinner.getCount());
        assertEquals("Example Server", ((Server) spinner.getSelectedItem()).getName());
        assertEquals("admin.server.example", dns.getText().toString());

        spinner.setSelection(1);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // Choosing a server writes its address into the field. The field is then overwritten by
        // hand, and the typed address is the one saved.
        assertEquals("wialon.server.example", dns.getText().toString());
        dns.setText("custom.server.example");
        settings.findViewById(R.id.btn_save).performClick();
        assertTrue(settings.isFinishing());
        // Hands the settings result to the login screen as onActivityResult would. Only after this
        // are the prefs and the pager checked.
        shadowOf(login).receiveResult(request.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());

        assertEquals("Wialon Hosting", MainPrefs.INSTANCE.getServerName());
        assertEquals("wialon_hosting", MainPrefs.INSTANCE.getServerType());
        assertEquals("custom.server.example", MainPrefs.INSTANCE.getServerDns());
        // The saved type is wialon_hosting, so the pager has moved to the OAuth page.
        assertEquals(1, currentPage(login));

        // a stored name the list no longer has: the first server, with the stored address
        request.intent.putExtra("serverName", "Retired Server");
        // The extra is added to the same intent, so the other extras it carried stay.
        settings = Robolectric.buildActivity(ServerSettingsActivity.class, request.intent).setup().get();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals("Example Server", ((Server) ((Spinner) settings.findViewById(R.id.sp_server)).getSelectedItem()).getName());
        assertEquals("admin.server.example", ((EditText) settings.findViewById(R.id.input_dns)).getText().toString());
    }

    @Test
    public void sessionRestoredAfterAnInvalidOneOpensTheMenu() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        page(login, BaseAuthFragment.class).getView().findViewById(R.id.btn_login).performClick();
        // The dialog is up while the log-in runs.
        assertTrue(login.getProgressDialog().isShowing());
        // the presenter's answer that the session is invalid: it logs in again to restore it
        login.showInvalidSession();
        menuSession(login);
        // It is dismissed once the restored session has opened the menu.
        assertFalse(login.getProgressDialog().isShowing());
    }
}
