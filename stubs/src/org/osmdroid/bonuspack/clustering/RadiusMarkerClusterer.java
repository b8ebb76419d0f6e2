// Stand-in for osmbonuspack's clustering (org.osmdroid.bonuspack.clustering.RadiusMarkerClusterer)
// on osmdroid 5.2: an overlay holding Markers that draws them grouped. Taking the markers in the
// order they were added, each one not yet in a cluster starts a cluster at its position and takes
// every other free marker within mRadiusInPixels of it on screen. A cluster of one is drawn as its
// own marker; a larger one as the marker buildClusterMarker makes (the cluster icon with the count
// on it). Clusters are rebuilt when the zoom level, the markers or their positions change. Taps and
// touches go to the shown markers, topmost first.
package org.osmdroid.bonuspack.clustering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Iterator;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;

public class RadiusMarkerClusterer extends Overlay {

    protected ArrayList<Marker> mItems = new ArrayList<Marker>();
    protected ArrayList<StaticCluster> mClusters = new ArrayList<StaticCluster>();
    protected Bitmap mClusterIcon;
    protected int mRadiusInPixels = 100;
    protected Paint mTextPaint;

    private int mLastZoomLevel = -1;
    /** Marker positions at the last clustering (Marker.setPosition always stores a new GeoPoint). */
    private final ArrayList<GeoPoint> mLastPositions = new ArrayList<GeoPoint>();

    public RadiusMarkerClusterer(Context ctx) {
        super(ctx);
        mTextPaint = new Paint();
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(15 * ctx.getResources().getDisplayMetrics().density);
        mTextPaint.setFakeBoldText(true);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setAntiAlias(true);
    }

    public void add(Marker marker) {
        mItems.add(marker);
    }

    /** The markers themselves (not a copy). */
    public ArrayList<Marker> getItems() {
        return mItems;
    }

    /** The background of cluster markers. */
    public void setIcon(Bitmap icon) {
        mClusterIcon = icon;
    }

    protected ArrayList<StaticCluster> clusterer(MapView mapView) {
        ArrayList<StaticCluster> clusters = new ArrayList<StaticCluster>();
        Projection projection = mapView.getProjection();
        ArrayList<Marker> free = new ArrayList<Marker>(mItems);
        Point center = new Point();
        Point other = new Point();
        while (!free.isEmpty()) {
            Marker first = free.remove(0);
            StaticCluster cluster = new StaticCluster(first.getPosition());
            cluster.add(first);
            projection.toPixels(first.getPosition(), center);
            for (Iterator<Marker> it = free.iterator(); it.hasNext(); ) {
                Marker marker = it.next();
                projection.toPixels(marker.getPosition(), other);
                double dx = other.x - center.x;
                double dy = other.y - center.y;
                if (dx * dx + dy * dy <= (double) mRadiusInPixels * mRadiusInPixels) {
                    cluster.add(marker);
                    it.remove();
                }
            }
            clusters.add(cluster);
        }
        return clusters;
    }

    /** A marker at the cluster's position: the cluster icon with the number of markers on it. */
    public Marker buildClusterMarker(StaticCluster cluster, MapView mapView) {
        Marker marker = new Marker(mapView);
        marker.setPosition(cluster.getPosition());
        marker.setInfoWindow((MarkerInfoWindow) null);
        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
        Bitmap icon = Bitmap.createBitmap(mClusterIcon.getWidth(), mClusterIcon.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        canvas.drawBitmap(mClusterIcon, 0, 0, null);
        // The text baseline is set so the digits are centred vertically.
        float baseline = icon.getHeight() / 2f - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
        canvas.drawText(String.valueOf(cluster.getSize()), icon.getWidth() / 2f, baseline, mTextPaint);
        marker.setIcon(new BitmapDrawable(mapView.getContext().getResources(), icon));
        return marker;
    }

    protected void renderer(ArrayList<StaticCluster> clusters, MapView mapView) {
        for (StaticCluster cluster : clusters) {
            cluster.setMarker(cluster.getSize() == 1 ? cluster.getItem(0) : buildClusterMarker(cluster, mapView));
        }
    }

    @Override
    protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) return;
        if (isChanged(mapView)) {
            mClusters = clusterer(mapView);
            renderer(mClusters, mapView);
            mLastZoomLevel = mapView.getZoomLevel();
            mLastPositions.clear();
            for (Marker marker : mItems) {
                mLastPositions.add(marker.getPosition());
            }
        }
        for (StaticCluster cluster : mClusters) {
            cluster.getMarker().draw(canvas, mapView, false);
        }
    }

    private boolean isChanged(MapView mapView) {
        if (mapView.getZoomLevel() != mLastZoomLevel || mItems.size() != mLastPositions.size()) return true;
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).getPosition() != mLastPositions.get(i)) return true;
        }
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
        for (int i = mClusters.size() - 1; i >= 0; i--) {
            if (mClusters.get(i).getMarker().onSingleTapConfirmed(event, mapView)) return true;
        }
        return false;
    }
}
