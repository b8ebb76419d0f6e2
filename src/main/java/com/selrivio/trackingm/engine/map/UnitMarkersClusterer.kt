/*
 * Builds cluster markers that keep their StaticCluster as the related object. On a tap they pan
 * the map to the cluster, then pass the tap to the listener given at construction.
 */
package com.selrivio.trackingm.engine.map

import android.content.Context
import org.osmdroid.bonuspack.clustering.RadiusMarkerClusterer
import org.osmdroid.bonuspack.clustering.StaticCluster
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

class UnitMarkersClusterer(ctx: Context, private val onMarkerClickListener: Marker.OnMarkerClickListener) :
    RadiusMarkerClusterer(ctx) {

    override fun buildClusterMarker(cluster: StaticCluster, mapView: MapView): Marker {
        val m = super.buildClusterMarker(cluster, mapView)
        m.relatedObject = cluster
        m.setOnMarkerClickListener { marker, mv ->
            mv.controller.animateTo(marker.position)
            onMarkerClickListener.onMarkerClick(marker, mv)
            // Returns false, so the tap is not reported as consumed.
            false
        }
        return m
    }
}
