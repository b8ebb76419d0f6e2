/*
 * Supplies the brand-specific content for the MenuActivity screen: the banner image and ten grid
 * entries, each pairing a localized label from string resources with a mipmap icon. Labels are
 * resolved with getString when each hook is called, so they follow the current locale.
 */
package com.selrivio.zain.bisalameh.ui.activity

import android.widget.ImageView

import com.selrivio.trackingm.engine.ui.adapter.GridViewCustomAdapter.GridMenu
import com.selrivio.zain.bisalameh.R

class MainActivity : MenuActivity() {

    /**
     * Replaces whatever image the banner view holds with the logo drawable.
     */
    override fun initBanner(banner: ImageView) {
        banner.setImageResource(R.drawable.logo)
    }

    /**
     * Each of these hooks builds a new GridMenu on every call rather than caching one.
     */
    override fun initObjectsListMenu(): GridMenu = GridMenu(getString(R.string.objects_list), R.mipmap.ic_object_list)

    override fun initTrackMenu(): GridMenu = GridMenu(getString(R.string.tracks), R.mipmap.ic_tracks)

    override fun initMapMenu(): GridMenu = GridMenu(getString(R.string.map), R.mipmap.ic_map)

    override fun initTrackerMenu(): GridMenu = GridMenu(getString(R.string.tracking), R.mipmap.ic_tracker)

    override fun initGeoZonesMenu(): GridMenu = GridMenu(getString(R.string.geozones), R.mipmap.ic_geozones)

    override fun initNotificationsMenu(): GridMenu = GridMenu(getString(R.string.notifications), R.mipmap.ic_notification)

    override fun initDriverQualityMenu(): GridMenu = GridMenu(getString(R.string.driver_quality), R.mipmap.ic_driver_quality)

    override fun initReportsMenu(): GridMenu = GridMenu(getString(R.string.reports), R.mipmap.ic_reports)

    override fun initSettingsMenu(): GridMenu = GridMenu(getString(R.string.settings), R.mipmap.ic_settings)

    override fun initFeedBackMenu(): GridMenu = GridMenu(getString(R.string.feedback), R.mipmap.ic_feedback)
}
