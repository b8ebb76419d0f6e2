package com.selrivio.zain.bisalameh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selrivio.zain.bisalameh.ui.activity.LogoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import stubserver.PlatformServer;

/**
 * The README's start command: starts the stand-in server, points the app at it, starts the launcher
 * activity under Robolectric and prints what each screen shows: the splash, the log-in screen and,
 * after signing in with the saved demo credentials, the menu. Not a test (surefire runs it only
 * when asked with -Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        PlatformServer server = TestSupport.start();
        TestSupport.grantPermissions();
        ActivityController<LogoActivity> controller = Robolectric.buildActivity(LogoActivity.class).create();
        Activity splash = controller.get();
        print(splash);
        controller.start().postCreate(null).resume().visible();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity login = Robolectric.buildActivity(activityClass(next), next).setup().get();
        print(login);
        login.findViewById(R.id.btn_login).performClick();
        TestSupport.waitFor("the menu", () -> shadowOf(login).peekNextStartedActivity() != null);
        Intent menuIntent = shadowOf(login).getNextStartedActivity();
        Activity menu = Robolectric.buildActivity(activityClass(menuIntent), menuIntent).setup().get();
        TestSupport.waitFor("the push token at the stand-in", () -> !server.getState().tokens(TestSupport.LOGIN).isEmpty());
        print(menu);
        System.out.println("push token registered at the stand-in: " + server.getState().tokens(TestSupport.LOGIN));
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getName());
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = view.getId() == View.NO_ID ? "" : " #" + idName(view);
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        String hint = view instanceof TextView && ((TextView) view).getHint() != null ? " hint=\"" + ((TextView) view).getHint() + "\"" : "";
        if (!id.isEmpty() || !text.isEmpty()) System.out.println(indent + view.getClass().getSimpleName() + id + text + hint);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }

    private static String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return String.valueOf(view.getId());
        }
    }
}
