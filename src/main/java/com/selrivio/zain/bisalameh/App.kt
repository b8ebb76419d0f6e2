package com.selrivio.zain.bisalameh

import android.app.Application
import com.chibatching.kotpref.Kotpref
import com.google.firebase.iid.FirebaseInstanceId
import com.selrivio.trackingm.engine.MainPrefs
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants

/**
 * Sets up the preferences, the map tile downloads and the instance-id token at start.
 */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        Kotpref.init(this)
        // tile servers refuse the library's default user agent
        OpenStreetMapTileProviderConstants.setUserAgentValue(packageName)
        // read back by the push token registration of MenuActivity
        MainPrefs.firebaseToken = FirebaseInstanceId.getInstance().token
    }
}
