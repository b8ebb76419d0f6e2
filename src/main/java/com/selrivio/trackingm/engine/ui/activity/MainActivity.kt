/*
 * Supplies the banner and the grid menu entries that MenuActivity asks for, one hook per item.
 * Each menu hook pairs a string resource title with a drawable icon in a
 * GridViewCustomAdapter.GridMenu. The banner comes from the Session that LoginActivity.showSession
 * put into the launching intent.
 */
package com.selrivio.trackingm.engine.ui.activity

import android.widget.ImageView

import com.lorvizo.trackingm.core.mvp.model.data.Session
import com.selrivio.trackingm.engine.R
import com.selrivio.trackingm.engine.ui.adapter.GridViewCustomAdapter
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

class MainActivity : MenuActivity() {

    override fun initBanner(banner: ImageView) {
        // The "session" extra is cast to Session and its banner is loaded into the view by
        // Picasso. If the extra is absent, the cast throws, and EmptyCallback ignores whether the
        // load succeeds or fails.
        Picasso.with(this).load((intent.getParcelableExtra("session") as Session).getBanner()).into(banner, Callback.EmptyCallback())
    }

    /**
     * Like the hooks below, this returns a new GridMenu on each call, with its title read through
     * getString so it follows the current locale.
     */
    override fun initObjectsListMenu(): GridViewCustomAdapter.GridMenu {
        return GridViewCustomAdapter.GridMenu(getString(R.string.objects_list), R.drawable.ic_object_list)
    }

    override fun initTrackMenu(): GridViewCustomAdapter.GridMenu {
        return GridViewCustomAdapter.GridMenu(getString(R.string.tracks), R.drawable.ic_tracks)
    }
    override fun initMapMenu(): GridViewCustomAdapter.GridMenu {
        return GridViewCustomAdapter.GridMenu(getString(R.string.map), R.drawable.ic_map)
    }

    override fun initTrackerMenu(): GridViewCustomAdapter.GridMenu {
        return GridViewCustomAdapter.GridMenu(getString(R.string.tracking), R.drawable.ic_tracker)
    }

    override fun initGeoZonesMenu(): GridViewCustomAdapter.GridMenu {
        return GridViewCustomAdapter.GridMenu(getString(R.string.geozones), R.drawable.ic_geozones)
    }

    override fun initNotificationsMenu(): GridViewCustomAdapter.GridMenu {
        return GridViewCustomAdapter.GridMenu(getString(R.string.notifications), R.drawable.ic_notification)
    }

    override fun initDriverQualityMenu(): GridViewCustomAdapter.GridMenu {
        return GridViewCustomAdapter.GridMenu(getString(R.string.driver_quality), R.drawable.ic_driver_quality)
    }

    override fun initReportsMenu(): GridViewCustomAdapter.GridMenu {
        return GridViewCustomAdapter.GridMenu(getString(R.string.reports), R.drawable.ic_reports)
    }

    override fun initSettingsMenu(): GridViewCustomAdapter.GridMenu {
        return GridViewCustomAdapter.GridMenu(getString(R.string.settings), R.drawable.ic_settings)
    }

    override fun initFeedBackMenu(): GridViewCustomAdapter.GridMenu {
        return GridViewCustomAdapter.GridMenu(getString(R.string.feedback), R.drawable.ic_feedback)
    }
}
