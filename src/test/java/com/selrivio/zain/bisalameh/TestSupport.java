package com.selrivio.zain.bisalameh;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.selrivio.trackingm.engine.MainPrefs;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import io.realm.Realm;
import stubserver.PlatformServer;

/** What the tests share: the stand-in server, a clean store, permissions and waiting for Rx work. */
public final class TestSupport {

    public static final String LOGIN = "demo_user";
    public static final String PASSWORD = "YOUR_PASSWORD";

    private static PlatformServer server;

    private TestSupport() {
    }

    /**
     * Starts the stand-in once per class loader, points the app at it, wipes the local cache and
     * MainPrefs but for the instance-id token that App stores at start.
     */
    public static PlatformServer start() {
        if (server == null) {
            try {
                server = new PlatformServer(Paths.get("stubs/server/data.json"));
                server.start(0, 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        // each Robolectric sandbox has its own server and ApiModule, made after this is set
        System.setProperty("api.url", "http://127.0.0.1:" + server.getPort() + "/");
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> r.deleteAll());
        realm.close();
        MainPrefs.INSTANCE.getShowUnits().clear(); // Kotpref keeps this set in memory past clear()
        MainPrefs.INSTANCE.clear();
        MainPrefs.INSTANCE.setFirebaseToken(FirebaseInstanceId.getInstance().getToken());
        return server;
    }

    public static void grantPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Runs the main looper until the condition holds (network replies arrive on it), or fails after 10 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Waits until the activity starts another one and opens that one with its intent. */
    @SuppressWarnings("unchecked")
    public static Activity follow(Activity from) {
        waitFor("the screen after " + from.getClass().getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            return Robolectric.buildActivity((Class<Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
