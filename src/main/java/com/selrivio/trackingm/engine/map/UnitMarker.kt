/*
 * Draws a text label bitmap below a unit's marker icon. The title setters rebuild the bitmap only
 * when the title or colour changes. draw paints the label after the base marker, on the non-shadow
 * pass only.
 */
package com.selrivio.trackingm.engine.map

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import com.selrivio.trackingm.engine.utils.Utils
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.infowindow.InfoWindow

class UnitMarker(private val mMapView: MapView) : Marker(mMapView) {
    private var bmpText: Bitmap? = null
    var data: Any? = null
    private var mTitleColor: Int = 0


    override fun getInfoWindow(): InfoWindow {
        return mInfoWindow
    }

    /**
     * Rebuilds only for a new title; this overload never changes the stored colour.
     */
    override fun setTitle(title: String) {
        if (mTitle == null || mTitle != title) {
            mTitle = title
            bmpText = Utils.createDrawableText(mMapView.context, mTitle)
        }
    }

    fun setTitle(title: String, titleColor: Int) {
        if (mTitle == null || mTitle != title || mTitleColor != titleColor) {
            mTitle = title
            mTitleColor = titleColor
            bmpText = Utils.createDrawableText(mMapView.context, mTitle, mTitleColor)
        }
    }

    override fun draw(canvas: Canvas, mapView: MapView, shadow: Boolean) {
        super.draw(canvas, mapView, shadow)
        // Nothing is drawn on the shadow pass or before a title has been set.
        if (!shadow && bmpText != null) {
            val textPaint = Paint()
            canvas.save()

            val bmpText = bmpText!!

            // The label is centred on the marker's x. Its top sits 0.3 × mAnchorV × icon height
            // below y. For example, x 200, width 80, anchor 1.0 and icon height 40 give left 160
            // and top y + 12.
            canvas.drawBitmap(
                bmpText,
                (mPositionPixels.x - (0.5 * bmpText.width).toInt()).toFloat(),
                (mPositionPixels.y + (0.3 * mAnchorV * mIcon.intrinsicHeight).toInt()).toFloat(),
                textPaint
            )
            canvas.restore()
        }
    }
}
