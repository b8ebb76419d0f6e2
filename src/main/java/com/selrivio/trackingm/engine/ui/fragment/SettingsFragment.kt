/*
 * Shows the settings screen from R.xml.settings and copies each changed setting into MainPrefs.
 * Refresh interval, map type and log level each pair a values array with a keys array of labels at
 * the same positions. The position of the current value in the values array picks the summary
 * label from the keys array. This is done once in onCreate and again for a list whose key changes.
 * This fragment mirrors changes into MainPrefs only between registering in onCreate and
 * unregistering in onDestroy.
 */
package com.selrivio.trackingm.engine.ui.fragment

import android.content.SharedPreferences
import android.os.Bundle
import android.preference.ListPreference
import android.preference.PreferenceFragment
import android.preference.PreferenceManager

import com.selrivio.trackingm.engine.MainPrefs
import com.selrivio.trackingm.engine.R

class SettingsFragment : PreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * These are kept as fields so that onSharedPreferenceChanged refreshes the same ListPreference
     * objects that onCreate found.
     */
    private var refreshInterval: ListPreference? = null
    private var mapType: ListPreference? = null
    private var logLevel: ListPreference? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(R.xml.settings)

        refreshInterval = findPreference(getString(R.string.refresh_interval)) as ListPreference
        mapType = findPreference(getString(R.string.map_type)) as ListPreference
        logLevel = findPreference(getString(R.string.log_level)) as ListPreference
        val refreshIntervalKeys = resources.getStringArray(R.array.refresh_interval_keys)
        val refreshIntervalValues = resources.getStringArray(R.array.refresh_interval_values)
        refreshInterval?.let {
            // indexOfFirst gives the position of the stored value in the values array. For values
            // ["a", "b"] and a stored "b" it returns 1, and the summary becomes keys[1]. A stored
            // value that is not in the array yields -1, so every stored value must be one of the
            // listed values.
            it.summary = refreshIntervalKeys[refreshIntervalValues.indexOfFirst { value -> value == it.value }]
        }
        refreshInterval?.let {
            // Selects the index just found, which writes back the same value that was matched.
            it.setValueIndex(refreshIntervalValues.indexOfFirst { value -> value == it.value })
        }


        val mapTypeKeys = resources.getStringArray(R.array.osm_map_type_keys)
        val mapTypeValues = resources.getStringArray(R.array.osm_map_type_values)
        mapType?.let {
            it.summary = mapTypeKeys[mapTypeValues.indexOfFirst { value -> value == it.value }]
        }
        mapType?.let {
            it.setValueIndex(mapTypeValues.indexOfFirst { value -> value == it.value })
        }

        val logLevelKeys = resources.getStringArray(R.array.log_level_keys)
        val logLevelValues = resources.getStringArray(R.array.log_level_values)
        logLevel?.let {
            it.summary = logLevelKeys[logLevelValues.indexOfFirst { value -> value == it.value }]
        }
        logLevel?.let {
            it.setValueIndex(logLevelValues.indexOfFirst { value -> value == it.value })
        }


        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        // Registered here and removed in onDestroy, so the change callbacks arrive only while the
        // fragment exists.
        prefs.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onDestroy() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        prefs.unregisterOnSharedPreferenceChangeListener(this)
        super.onDestroy()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        // Dispatches on literal key strings, and any key not listed is ignored. Boolean settings
        // are read with a default of false.
        when (key) {
            "automatic_update" -> MainPrefs.automaticUpdate = sharedPreferences.getBoolean(key, false)
            "refresh_interval" -> {
                val refreshIntervalKeys = resources.getStringArray(R.array.refresh_interval_keys)
                val refreshIntervalValues = resources.getStringArray(R.array.refresh_interval_values)
                refreshInterval?.let {
                    it.summary = refreshIntervalKeys[refreshIntervalValues.indexOfFirst { value -> value == it.value }]
                }
                refreshInterval?.let {
                    it.setValueIndex(refreshIntervalValues.indexOfFirst { value -> value == it.value })
                }
                // The stored interval is a string converted with toInt, so every entry in the
                // values array must be numeric, or NumberFormatException is thrown.
                MainPrefs.refreshInterval = refreshInterval?.value!!.toInt()
            }
            "show_push_notify" -> MainPrefs.showPushNotify = sharedPreferences.getBoolean(key, false)
            "show_params" -> MainPrefs.showParams = sharedPreferences.getBoolean(key, false)
            "show_my_pos" -> MainPrefs.shoMyPosition = sharedPreferences.getBoolean(key, false)
            "map_type" -> {
                val mapTypeKeys = resources.getStringArray(R.array.osm_map_type_keys)
                val mapTypeValues = resources.getStringArray(R.array.osm_map_type_values)
                println("Map Type: "+mapType?.value)
                mapType?.let {
                    it.summary = mapTypeKeys[mapTypeValues.indexOfFirst { value -> value == it.value }]
                }
                mapType?.let {
                    it.setValueIndex(mapTypeValues.indexOfFirst { value -> value == it.value })
                }
                // MainPrefs receives the raw string from the values array, not its displayed
                // label.
                MainPrefs.mapType = mapType!!.value
            }
            "log_level" -> {
                val logLevelKeys = resources.getStringArray(R.array.log_level_keys)
                val logLevelValues = resources.getStringArray(R.array.log_level_values)
                logLevel?.let {
                    it.summary = logLevelKeys[logLevelValues.indexOfFirst { value -> value == it.value }]
                }
                logLevel?.let {
                    it.setValueIndex(logLevelValues.indexOfFirst { value -> value == it.value })
                }
                // As with map type, the raw value is stored, not the label shown in the summary.
                MainPrefs.logLevel = logLevel!!.value
            }
        }
    }
}
