/*
 * Supplies 256-pixel PNG map tiles for zooms 0 to 18 from four mirrored hosts. Before the URL
 * template is filled, each row number is turned from the library's top-down count into the
 * bottom-up count of TMS.
 */
package com.selrivio.trackingm.engine.map.tilesource;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.XYTileSource;

/**
 * Tile provider for visicom maps (a TMS service).
 */
public class VisicomProvider extends XYTileSource {

    public VisicomProvider() {
        super("VisicomProvider", 0, 18, 256, ".png", new String[]{
                "https://tms0.visicom.ua/2.0.0/planet3/base/{z}/{x}/{y}.png",
                "https://tms1.visicom.ua/2.0.0/planet3/base/{z}/{x}/{y}.png",
                "https://tms2.visicom.ua/2.0.0/planet3/base/{z}/{x}/{y}.png",
                "https://tms3.visicom.ua/2.0.0/planet3/base/{z}/{x}/{y}.png"});
    }

    @Override
    public String getTileURLString(MapTile aTile) {

        // TMS counts tile rows from the bottom
        int y = (1 << aTile.getZoomLevel()) - aTile.getY() - 1;

        // Fills the host template that getBaseUrl picks. For example, zoom 2 has 4 rows, so row 0
        // at the top is requested as row 4 - 0 - 1 = 3.
        return getBaseUrl().replace("{x}", Integer.toString(aTile.getX()))
                .replace("{y}", Integer.toString(y))
                .replace("{z}", Integer.toString(aTile.getZoomLevel()));
    }
}
