package com.selrivio.zain.bisalameh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.selrivio.zain.bisalameh.ui.activity.LoginActivity;
import com.selrivio.zain.bisalameh.ui.activity.LogoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/** Each splash screen plays its animations and then opens its log-in screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    private static Intent playSplash(Class<? extends Activity> splash) {
        Activity activity = Robolectric.buildActivity(splash).setup().get();
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void brandedSplashOpensBrandedLogin() {
        assertEquals(LoginActivity.class.getName(), playSplash(LogoActivity.class).getComponent().getClassName());
    }

    @Test
    public void engineSplashOpensEngineLogin() {
        assertEquals(com.selrivio.trackingm.engine.ui.activity.LoginActivity.class.getName(),
                playSplash(com.selrivio.trackingm.engine.ui.activity.LogoActivity.class).getComponent().getClassName());
    }
}
