/*
 * Shows the tracker settings screen and keeps it in step with MainPrefs and the tracking service.
 * onCreate loads the preference XML, copies each MainPrefs value into its widget's text and
 * summary, and decides which widgets can be edited. It then registers for default
 * SharedPreferences changes, and onDestroy removes that registration. Each change reaches
 * onSharedPreferenceChanged, which copies the stored value into MainPrefs and refreshes the
 * widget. For the service switch it also starts or stops MainService with the current settings.
 * While the service is on, UID, server type, IP and port are locked, and IP and port can be edited
 * only for the other_server type.
 */
package com.selrivio.trackingm.engine.ui.fragment

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.EditTextPreference
import android.preference.ListPreference
import android.preference.PreferenceFragment
import android.preference.PreferenceManager
import android.preference.SwitchPreference

import com.lorvizo.trackingm.tracker.core.MainService
import com.selrivio.trackingm.engine.MainPrefs
import com.selrivio.trackingm.engine.R

import org.slf4j.LoggerFactory

class TrackingFragment : PreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener {
    private val logger = LoggerFactory.getLogger(TrackingFragment::class.java)

    /**
     * These widgets are looked up once in onCreate and reused by the change listener to update
     * their summary, text and enabled state.
     */
    private var switchService: SwitchPreference? = null
    private var trackerUid: EditTextPreference? = null
    private var trackerServerType: ListPreference? = null
    private var trackerIp: EditTextPreference? = null
    private var trackerPort: EditTextPreference? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(R.xml.tracking)

        // These keys must match both the preference keys in R.xml.tracking and the when branches
        // in onSharedPreferenceChanged.
        switchService = findPreference("tracker_switch_service") as SwitchPreference
        trackerUid = findPreference("tracker_uid") as EditTextPreference
        trackerServerType = findPreference("tracker_server_type") as ListPreference
        trackerIp = findPreference("tracker_ip") as EditTextPreference
        trackerPort = findPreference("tracker_port") as EditTextPreference

        // UID
        if (trackerUid != null) trackerUid!!.isEnabled = !MainPrefs.trackerSwitchService
        if (trackerUid != null) trackerUid!!.summary = MainPrefs.trackerUid
        if (trackerUid != null) trackerUid!!.text = MainPrefs.trackerUid

        // Server type
        if (trackerServerType != null) trackerServerType!!.isEnabled = !MainPrefs.trackerSwitchService
        // The summary shows a label. The stored value's index in server_type_values picks the
        // entry at the same index in server_type_keys, so both arrays must keep the same order.
        // For example, a value at index 1 shows key 1. A value missing from the values array gives
        // index -1, and the array lookup throws.
        if (trackerServerType != null) trackerServerType!!.summary =
            resources.getStringArray(R.array.server_type_keys)[resources.getStringArray(R.array.server_type_values).indexOf(
                (MainPrefs.trackerServerType))
            ]
        if (trackerServerType != null) trackerServerType!!.setValueIndex(resources.getStringArray(R.array.server_type_values).indexOf(MainPrefs.trackerServerType))

        // IP
        if (trackerIp != null) trackerIp!!.isEnabled =
            !(MainPrefs.trackerSwitchService || MainPrefs.trackerServerType != "other_server")
        if (trackerIp != null) trackerIp!!.summary = MainPrefs.trackerIp
        if (trackerIp != null) trackerIp!!.text = MainPrefs.trackerIp

        // Port
        if (trackerPort != null) trackerPort!!.isEnabled =
            !(MainPrefs.trackerSwitchService || MainPrefs.trackerServerType != "other_server")
        // MainPrefs holds the port as an Int, but EditTextPreference holds text, so the port is
        // shown as a string.
        if (trackerPort != null) trackerPort!!.summary = MainPrefs.trackerPort.toString()
        if (trackerPort != null) trackerPort!!.text = MainPrefs.trackerPort.toString()

        // The listener is registered only after the widgets are filled, so the text set above does
        // not come back through onSharedPreferenceChanged.
        PreferenceManager.getDefaultSharedPreferences(activity)
            .registerOnSharedPreferenceChangeListener(this)
    }

    override fun onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(activity)
            .unregisterOnSharedPreferenceChangeListener(this)
        super.onDestroy()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        logger.warn("KEY: " + key)
        when (key) {
            "tracker_ip" -> {
                // A missing key reads as an empty string. MainPrefs is updated first, so the
                // summary and text show the stored value.
                MainPrefs.trackerIp = sharedPreferences.getString(key, "")
                if (trackerIp != null) trackerIp!!.summary = MainPrefs.trackerIp
                if (trackerIp != null) trackerIp!!.text = MainPrefs.trackerIp
            }
            "tracker_port" -> {
                // A missing key gives 0. Empty or non-numeric text keeps the previous port, which
                // the field then shows again.
                MainPrefs.trackerPort = sharedPreferences.getString(key, "0").toIntOrNull() ?: MainPrefs.trackerPort
                if (trackerPort != null) trackerPort!!.summary = MainPrefs.trackerPort.toString()
                if (trackerPort != null) trackerPort!!.text = MainPrefs.trackerPort.toString()
            }

            "tracker_server_type" -> {
                // Choosing a type resets IP and port to that type's preset pair, overwriting
                // anything the user typed. This also happens for other_server. A value that
                // matches no branch leaves them as they were.
                MainPrefs.trackerServerType = sharedPreferences.getString(key, "lorvizo_hosting")
                if (trackerServerType != null) trackerServerType!!.summary =
                    resources.getStringArray(R.array.server_type_keys)[resources.getStringArray(R.array.server_type_values).indexOf(
                        (MainPrefs.trackerServerType))
                    ]
                if (trackerServerType != null) trackerServerType!!.setValueIndex(resources.getStringArray(R.array.server_type_values).indexOf(MainPrefs.trackerServerType))
                logger.warn("tracker_server_type => MainPrefs.trackerServerType: " + MainPrefs.trackerServerType)
                when (MainPrefs.trackerServerType) {
                    "lorvizo_hosting" -> {
                        MainPrefs.trackerIp = "203.0.113.10"
                        // Setting the text also persists it, so this can fire a nested tracker_ip
                        // or tracker_port callback that reads the same value back into MainPrefs.
                        if (trackerIp != null) trackerIp!!.summary = MainPrefs.trackerIp
                        if (trackerIp != null) trackerIp!!.text = MainPrefs.trackerIp
                        MainPrefs.trackerPort = 20101
                        if (trackerPort != null) trackerPort!!.summary = MainPrefs.trackerPort.toString()
                        if (trackerPort != null) trackerPort!!.text = MainPrefs.trackerPort.toString()
                    }
                    "wialon_hosting" -> {
                        MainPrefs.trackerIp = "193.193.165.165"
                        if (trackerIp != null) trackerIp!!.summary = MainPrefs.trackerIp
                        if (trackerIp != null) trackerIp!!.text = MainPrefs.trackerIp
                        MainPrefs.trackerPort = 20332
                        if (trackerPort != null) trackerPort!!.summary = MainPrefs.trackerPort.toString()
                        if (trackerPort != null) trackerPort!!.text = MainPrefs.trackerPort.toString()
                    }
                    "other_server" -> {
                        MainPrefs.trackerIp = "127.0.0.1"
                        if (trackerIp != null) trackerIp!!.summary = MainPrefs.trackerIp
                        if (trackerIp != null) trackerIp!!.text = MainPrefs.trackerIp
                        MainPrefs.trackerPort = 20101
                        if (trackerPort != null) trackerPort!!.summary = MainPrefs.trackerPort.toString()
                        if (trackerPort != null) trackerPort!!.text = MainPrefs.trackerPort.toString()
                    }
                }
                // The enabled state is recomputed after the type changes, so switching to
                // other_server unlocks IP and port, and any other type locks them.
                if (trackerIp != null) trackerIp!!.isEnabled =
                    !(MainPrefs.trackerSwitchService || MainPrefs.trackerServerType != "other_server")
                if (trackerPort != null) trackerPort!!.isEnabled =
                    !(MainPrefs.trackerSwitchService || MainPrefs.trackerServerType != "other_server")
            }
            "tracker_uid" -> {
                MainPrefs.trackerUid = sharedPreferences.getString(key, "")
                if (trackerUid != null) trackerUid!!.summary = MainPrefs.trackerUid
                if (trackerUid != null) trackerUid!!.text = MainPrefs.trackerUid
            }
            "tracker_switch_service" -> {
                // A missing key reads as off.
                MainPrefs.trackerSwitchService = sharedPreferences.getBoolean(key, false)

                // The fields are locked or unlocked to match the new switch state before the
                // service is started or stopped.
                if (trackerUid != null) trackerUid!!.isEnabled = !MainPrefs.trackerSwitchService
                if (trackerServerType != null) trackerServerType!!.isEnabled = !MainPrefs.trackerSwitchService
                if (trackerIp != null) trackerIp!!.isEnabled =
                    !(MainPrefs.trackerSwitchService || MainPrefs.trackerServerType != "other_server")
                if (trackerPort != null) trackerPort!!.isEnabled =
                    !(MainPrefs.trackerSwitchService || MainPrefs.trackerServerType != "other_server")

                // The extras carry the MainPrefs values as they stand when the switch flips, and
                // the fields are locked while the service runs. stopService matches by component,
                // so the extras matter only when starting.
                val intentMainService = Intent(activity, MainService::class.java)
                    .putExtra("host", MainPrefs.trackerIp)
                    .putExtra("port", MainPrefs.trackerPort)
                    .putExtra("uid", MainPrefs.trackerUid)
                    .putExtra("bbox", MainPrefs.trackerSwitchBlackBox)
                    .putExtra("interval", MainPrefs.trackerInterval)
                    .putExtra("provider", MainPrefs.trackerPositionProvider)
                if (MainPrefs.trackerSwitchService) {
                    activity.startService(intentMainService)
                } else {
                    activity.stopService(intentMainService)
                }
            }
        }
    }
}
