/*
 * Supplies map tiles for zooms 0 to 18 from one URL template. Its host number {n}, from 0 to 15,
 * is worked out from the tile's column and row, which spreads neighbouring tiles over sixteen
 * hosts.
 */
package com.selrivio.trackingm.engine.map.tilesource;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.XYTileSource;

/**
 * Tile provider for wikimapia maps.
 */
public class WikimapiaProvider extends XYTileSource {

    public WikimapiaProvider() {
        super("WikimapiaProvider", 0, 18, 256, ".png",
                new String[]{"http://i{n}.wikimapia.org/?x={x}&y={y}&zoom={z}&type=map&lng=1"});
    }

    @Override
    public String getTileURLString(MapTile aTile) {

        // the tile host i0..i15 is chosen by the tile position
        int n = aTile.getX() % 4 + (aTile.getY() % 4) * 4;

        // For x=5, y=6 the host is 5%4 + (6%4)*4 = 1 + 8 = 9. Unlike TMS sources, the row keeps
        // the library's top-down numbering.
        return getBaseUrl().replace("{n}", Integer.toString(n))
                .replace("{x}", Integer.toString(aTile.getX()))
                .replace("{y}", Integer.toString(aTile.getY()))
                .replace("{z}", Integer.toString(aTile.getZoomLevel()));
    }
}
