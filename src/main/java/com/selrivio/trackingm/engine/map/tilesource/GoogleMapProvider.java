/*
 * Builds tile addresses for three google tile layers: plain map, satellite and traffic. The caller
 * picks the layer by passing one of the url arrays, and each array holds four hosts that differ
 * only in their mt number.
 */
package com.selrivio.trackingm.engine.map.tilesource;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.XYTileSource;

/**
 * Tile provider for google maps; the layer is chosen by the url array given at construction.
 */
public class GoogleMapProvider extends XYTileSource {

    public static String[] STANDARD = new String[]{
            "https://mt0.google.com/vt/lyrs=m&x={x}&y={y}&z={z}",
            "https://mt1.google.com/vt/lyrs=m&x={x}&y={y}&z={z}",
            "https://mt2.google.com/vt/lyrs=m&x={x}&y={y}&z={z}",
            "https://mt3.google.com/vt/lyrs=m&x={x}&y={y}&z={z}"
    };

    public static String[] SATELLITE = new String[]{
            "https://mt0.google.com/vt/lyrs=s&x={x}&y={y}&z={z}",
            "https://mt1.google.com/vt/lyrs=s&x={x}&y={y}&z={z}",
            "https://mt2.google.com/vt/lyrs=s&x={x}&y={y}&z={z}",
            "https://mt3.google.com/vt/lyrs=s&x={x}&y={y}&z={z}"
    };

    /**
     * Transparent tiles (roads with the current traffic), drawn over the base map.
     */
    public static String[] TRAFFIC = new String[]{
            "https://mt0.google.com/vt/lyrs=h,traffic&x={x}&y={y}&z={z}",
            "https://mt1.google.com/vt/lyrs=h,traffic&x={x}&y={y}&z={z}",
            "https://mt2.google.com/vt/lyrs=h,traffic&x={x}&y={y}&z={z}",
            "https://mt3.google.com/vt/lyrs=h,traffic&x={x}&y={y}&z={z}"
    };

    public GoogleMapProvider(String name, String[] baseUrls) {
        // Every layer uses zoom levels 0 to 20 and tiles of 256 pixels.
        super(name, 0, 20, 256, ".png", baseUrls);
    }

    @Override
    public String getTileURLString(MapTile aTile) {
        // getBaseUrl gives one of the given urls, and the tile's numbers fill its placeholders.
        // For example, tile x=5, y=3 at zoom 4 ends the url with x=5&y=3&z=4.
        return getBaseUrl().replace("{x}", Integer.toString(aTile.getX()))
                .replace("{y}", Integer.toString(aTile.getY()))
                .replace("{z}", Integer.toString(aTile.getZoomLevel()));
    }
}
