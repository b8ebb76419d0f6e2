/*
 * Draws the polygon as usual, then writes its title on top at the middle of the box around its
 * points, placed in screen pixels by the map projection.
 */
package com.selrivio.trackingm.engine.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polygon;

import java.util.List;

/**
 * Polygon that also draws its title at the centre of its bounds.
 */
public class Geozone extends Polygon {

    /**
     * Centre alignment centres the title horizontally on the computed point, and the point lies on
     * the text baseline.
     */
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused by every draw call to receive the pixel position.
     */
    private final Point point = new Point();

    public Geozone(Context context) {
        super(context);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
    }

    public void setTextSize(float size) {
        textPaint.setTextSize(size);
    }

    @Override
    protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
        super.draw(canvas, mapView, shadow);
        List<GeoPoint> points = getPoints();
        // There is nothing to label on the shadow pass, without a title, or with no points.
        if (shadow || mTitle == null || points.isEmpty()) {
            return;
        }
        // The start values lie beyond every valid coordinate, so the first point sets all four.
        // For example, points (10, 30) and (20, 40) give the centre (15, 35).
        double north = -90, south = 90, east = -180, west = 180;
        for (GeoPoint p : points) {
            north = Math.max(north, p.getLatitude());
            south = Math.min(south, p.getLatitude());
            east = Math.max(east, p.getLongitude());
            west = Math.min(west, p.getLongitude());
        }
        mapView.getProjection().toPixels(new GeoPoint((north + south) / 2, (east + west) / 2), point);
        canvas.drawText(mTitle, point.x, point.y, textPaint);
    }
}
