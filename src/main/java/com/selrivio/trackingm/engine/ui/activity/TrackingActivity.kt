/*
 * Shows the tracking settings: onCreate sets the tracking title and places a TrackingFragment in
 * android.R.id.content through the framework fragment manager, which is where TrackerTest looks it
 * up.
 */
package com.selrivio.trackingm.engine.ui.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.selrivio.trackingm.engine.R
import com.selrivio.trackingm.engine.ui.fragment.TrackingFragment

/**
 * Hosts the framework TrackingFragment.
 */
class TrackingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.tracking)
        fragmentManager.beginTransaction().replace(android.R.id.content, TrackingFragment()).commit()
    }
}
