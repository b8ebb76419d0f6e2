package com.selrivio.trackingm.engine.map.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;

import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.TilesOverlay;

/**
 * Tiles overlay for Yandex tiles. Yandex draws its tiles in the ellipsoidal Mercator projection
 * (WGS84), while the map works in spherical Mercator, so a latitude lies further south on a Yandex
 * tile. The tiles are moved north by that difference, taken at the centre of the view.
 */
public class YandexTilesOverlay extends TilesOverlay {

    /**
     * Eccentricity of the WGS84 ellipsoid.
     */
    private static final double E = 0.0818191908426;

    public YandexTilesOverlay(MapTileProviderBase tileProvider, Context context) {
        super(tileProvider, context);
    }

    @Override
    public void drawTiles(Canvas c, Projection projection, int zoomLevel, int tileSizePx, Rect viewPort) {
        double lat = Math.toRadians(TileSystem.PixelXYToLatLong(viewPort.centerX(), viewPort.centerY(), zoomLevel, null).getLatitude());
        double eSin = E * Math.sin(lat);
        // The spherical minus the ellipsoidal Mercator ordinate, in pixels at this zoom level.
        int shift = (int) Math.round(TileSystem.MapSize(zoomLevel) / (2 * Math.PI)
                * E / 2 * Math.log((1 + eSin) / (1 - eSin)));

        // The tiles of the area shift pixels further south are drawn shift pixels higher.
        viewPort.offset(0, shift);
        c.save();
        c.translate(0, -shift);
        super.drawTiles(c, projection, zoomLevel, tileSizePx, viewPort);
        c.restore();
        viewPort.offset(0, -shift);
    }
}
