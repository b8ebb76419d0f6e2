/*
 * Tile source for the 2GIS street map, served from four numbered tile hosts.
 */
package com.selrivio.trackingm.engine.map.tilesource;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.XYTileSource;

/**
 * Tile provider for 2GIS maps.
 */
public class TwoGisProvider extends XYTileSource {

    public TwoGisProvider() {
        // Uses zoom 0 to 18 and 256-pixel tiles. Each url carries a fixed v=1.1 parameter besides
        // the tile numbers.
        super("TwoGisProvider", 0, 18, 256, ".png", new String[]{
                "http://tile0.maps.2gis.com/tiles?x={x}&y={y}&z={z}&v=1.1",
                "http://tile1.maps.2gis.com/tiles?x={x}&y={y}&z={z}&v=1.1",
                "http://tile2.maps.2gis.com/tiles?x={x}&y={y}&z={z}&v=1.1",
                "http://tile3.maps.2gis.com/tiles?x={x}&y={y}&z={z}&v=1.1"});
    }

    @Override
    public String getTileURLString(MapTile aTile) {
        // Fills x, y and zoom into the base url that getBaseUrl returns. For example, tile 7, 2 at
        // zoom 3 gives x=7&y=2&z=3.
        return getBaseUrl().replace("{x}", Integer.toString(aTile.getX()))
                .replace("{y}", Integer.toString(aTile.getY()))
                .replace("{z}", Integer.toString(aTile.getZoomLevel()));
    }
}
