/*
 * Fills a map bubble with one tracked unit's name, address, speed, timestamp and sensor text. The
 * views are looked up once at construction, and each onOpen rewrites their text and click handler,
 * so the bubble always shows the last opened unit.
 */
package com.selrivio.trackingm.engine.map

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.lorvizo.trackingm.core.mvp.model.data.Unit
import com.selrivio.trackingm.engine.R
import com.selrivio.trackingm.engine.utils.Utils
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.infowindow.InfoWindow

class UnitInfoWindow(layoutResId: Int, mapView: MapView, private val onClickListener: View.OnClickListener?) :
    InfoWindow(layoutResId, mapView) {

    internal var layout: LinearLayout
    internal var name: TextView
    internal var info: TextView
    internal var sensors: TextView

    /**
     * The layout passed as layoutResId must contain all four ids, because mView is inflated from
     * it by the base class.
     */
    init {
        layout = mView.findViewById(R.id.bubble_layout)
        name = mView.findViewById(R.id.name)
        info = mView.findViewById(R.id.info)
        sensors = mView.findViewById(R.id.sensors)
    }

    override fun onOpen(item: Any) {
        // Closes every other bubble on this map first, so at most one is open at a time.
        closeAllInfoWindowsOn(mMapView)

        try {
            // The item must be a UnitMarker holding a Unit; any other type throws
            // ClassCastException, which the catch does not cover.
            val unit = (item as UnitMarker).relatedObject as Unit
            name.text = unit.name

            val context = this.mMapView.context
            val date = String.format(
                "%s %s",
                Utils.dateFormat(unit.time!!.toLong()),
                Utils.timeAgoFormat(context, unit.time!!.toLong())
            )
            info.text = String.format(
                "%s, %s, %s",
                unit.address,
                Utils.speedFormat(context, unit.speed!!.toInt()),
                date
            )
            // A tap on the bubble goes to the listener, if one was given, and then closes the
            // bubble.
            layout.setOnClickListener { v ->
                onClickListener?.onClick(v)
                close()
            }
            sensors.text = unit.sensors
        } catch (e: NullPointerException) {}

    }

    override fun onClose() {
    }


}
