package com.selrivio.trackingm.engine.map.tilesource;

import java.util.Locale;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.XYTileSource;

/**
 * Special source for reading custom (navitel) map
 */
public class NavitelProvider extends  XYTileSource {

    public NavitelProvider() {
        super("NavitelProvider", 3, 18, 256,
                null, new String[]{"http://maps.navitel.su/navitms.fcgi?t={x},{y},{z}"});
    }

    @Override
    public String getTileURLString(MapTile aTile) {

        // tile rows are counted from the bottom
        int y = (int)Math.pow(2.0, aTile.getZoomLevel()) - aTile.getY() - 1;

        // Values are zero-padded: zoom to 2 digits and x, y to 8 digits. Zoom 3 with x 5 gives
        // "03" and "00000005", in Latin digits whatever the device locale.
        return (getBaseUrl().replace("{z}", String.format(Locale.US, "%02d", aTile.getZoomLevel()))
                .replace("{x}", String.format(Locale.US, "%08d", aTile.getX()))
                .replace("{y}", String.format(Locale.US, "%08d", y))
        );
    }

}
