/*
 * Builds SettingsActivity under Robolectric, takes its preference fragment from the content
 * container, and looks up three list preferences by key. It first checks the summaries shown for
 * the default values. It then flips four switches and sets each list. Finally it checks that
 * MainPrefs reflects every change and that each list summary shows the label of the new value, not
 * the stored value.
 */
package com.selrivio.trackingm.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import com.selrivio.trackingm.engine.ui.activity.SettingsActivity;
import com.selrivio.zain.bisalameh.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings screen stores each preference in MainPrefs, list summaries show the chosen label. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void eachPreferenceIsStoredWithItsLabelAsSummary() {
        TestSupport.start();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The settings fragment is placed in android.R.id.content, so it is looked up there rather
        // than by tag.
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        ListPreference refresh = (ListPreference) settings.findPreference("refresh_interval");
        ListPreference mapType = (ListPreference) settings.findPreference("map_type");
        ListPreference logLevel = (ListPreference) settings.findPreference("log_level");
        // Defaults are shown by label: the list's stored values differ from these texts.
        assertEquals("10 seconds", refresh.getSummary());
        assertEquals("OpenStreetMap", mapType.getSummary());
        assertEquals("All", logLevel.getSummary());

        ((SwitchPreference) settings.findPreference("automatic_update")).setChecked(false);
        ((SwitchPreference) settings.findPreference("show_push_notify")).setChecked(false);
        ((SwitchPreference) settings.findPreference("show_params")).setChecked(false);
        ((SwitchPreference) settings.findPreference("show_my_pos")).setChecked(true);
        // The string "60" is stored, and MainPrefs returns it as the integer 60; its label is "1
        // minute".
        refresh.setValue("60");
        mapType.setValue("yandex_hybrid");
        logLevel.setValue("warn");

        // Each switch change is written through to MainPrefs at once, with no save step.
        assertFalse(MainPrefs.INSTANCE.getAutomaticUpdate());
        assertFalse(MainPrefs.INSTANCE.getShowPushNotify());
        assertFalse(MainPrefs.INSTANCE.getShowParams());
        assertTrue(MainPrefs.INSTANCE.getShoMyPosition());
        assertEquals(60, MainPrefs.INSTANCE.getRefreshInterval());
        assertEquals("yandex_hybrid", MainPrefs.INSTANCE.getMapType());
        assertEquals("warn", MainPrefs.INSTANCE.getLogLevel());
        // After setValue, each summary switches to the label for the new value, e.g. "warn" shows
        // as "Warning".
        assertEquals("1 minute", refresh.getSummary());
        assertEquals("Yandex hybrid", mapType.getSummary());
        assertEquals("Warning", logLevel.getSummary());
    }
}
