/*
 * Holds the app's persistent settings in one singleton, each property read from and written to
 * shared preferences through Kotpref delegates, so assigning a property stores it and reading
 * returns the stored value or the given default. Properties without an explicit key are stored
 * under a key Kotpref derives from the property name.
 */
package com.selrivio.trackingm.engine

import com.chibatching.kotpref.KotprefModel
import java.util.TreeSet

object MainPrefs : KotprefModel() {

    var serverName: String by stringPref("Example Server")
    var serverDns: String by stringPref("admin.server.example")
    var serverType: String by stringPref("lorvizo_hosting")
    var firebaseToken: String by stringPref("")
    var login: String by stringPref("demo_user")
    var password: String by stringPref("YOUR_PASSWORD")

    var feedbackEmail: String by stringPref("info@feedback.example")
    /**
     * The explicit key ties this value to the stored "log_level" entry, so the property can be
     * renamed without losing saved values, but changing the key string would.
     */
    var logLevel: String by stringPref("all", "log_level")

    //maps
    var mapType: String by stringPref("mapnik", "map_type")
    var trafficSwitch: Boolean by booleanPref(false)

    // tracker
    var trackerSwitchService: Boolean by booleanPref(false, "tracker_switch_service")
    var trackerSwitchBlackBox: Boolean by booleanPref(true, "tracker_switch_blackbox")
    var trackerInterval: Int by intPref( 1000, "tracker_interval")
    var trackerUid: String by stringPref("", "tracker_uid")
    var trackerPositionProvider: String by stringPref(
        "",
        "tracker_position_provider"
    )
    var trackerServerType: String by stringPref("lorvizo_hosting", "tracker_server_type")
    var trackerIp: String by stringPref("203.0.113.10", "tracker_ip")
    var trackerPort: Int by intPref(20332, "tracker_port")

    // other
    var automaticUpdate: Boolean by booleanPref(true, "automatic_update")
    var refreshInterval: Int by intPref(10, "refresh_interval")
    var showParams: Boolean by booleanPref(true, "show_params")
    var shoMyPosition: Boolean by booleanPref(false, "show_my_pos")
    var showPushNotify: Boolean by booleanPref(true, "show_push_notify")
    var showGeofencies: Boolean by booleanPref(false)
    var showPois: Boolean by booleanPref(false)
    /**
     * Declared val, so callers change the set in place rather than replace it; the default is a
     * new TreeSet, which keeps entries sorted and drops duplicates.
     */
    val showUnits: MutableSet<String> by stringSetPref { TreeSet<String>() }

}
