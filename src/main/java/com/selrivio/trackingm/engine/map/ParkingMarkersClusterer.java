package com.selrivio.trackingm.engine.map;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import java.util.ArrayList;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;

/**
 * Overlay that keeps Markers in one list and passes drawing and gestures to each of them in
 * insertion order, except taps, which reach the last added first.
 */
public class ParkingMarkersClusterer extends Overlay {

    /**
     * Reference to own items.
     */
    protected ArrayList<Marker> mItems = new ArrayList<Marker>();

    /**
     * Instantiates object for parking markers clusterer
     * @param ctx - context
     */
    public ParkingMarkersClusterer(Context ctx) {
        super(ctx);
    }

    /**
     * Adds marker to the collection
     * @param marker - marker to be added
     */
    public void add(Marker marker){
        // Duplicates are not checked, so a marker added twice is drawn and hit-tested twice.
        mItems.add(marker);
    }

    /**
     * Receives item marker from collection by index
     * @param index - index of the marker
     * @return - marker
     */
    public Marker getItem(int index){
        // Throws IndexOutOfBoundsException when index is outside 0..size-1.
        return mItems.get(index);
    }

    /**
     * Returns collection of items.
     *
     * @return - ArrayList
     */
    public ArrayList<Marker> getItems() {
        // Returns the live list, so changes made through it change what is drawn and hit-tested.
        return mItems;
    }

    @Override
    protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // draw each Marker
        for (Marker marker : mItems) {
            marker.draw(canvas, mapView, shadow);
        }
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
        // The first marker that consumes the event stops the loop. Markers are asked from the last
        // added, so where they overlap the one drawn on top gets the tap.
        for (int i = mItems.size() - 1; i >= 0; i--) {
            if (mItems.get(i).onSingleTapConfirmed(event, mapView)) {
                return true;
            }
        }
        // Returning false lets the map and other overlays handle the event.
        return false;
    }

    @Override
    public boolean onLongPress(MotionEvent event, MapView mapView) {
        for (Marker marker : mItems) {
            if (marker.onLongPress(event, mapView)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        for (Marker marker : mItems) {
            if (marker.onTouchEvent(event, mapView)) {
                return true;
            }
        }
        return false;
    }
}
