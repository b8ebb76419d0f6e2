/*
 * Builds tile URLs for a render service keyed by a map id, for zoom 0 to 17 with 256-pixel tiles.
 * The URL zoom counts down from the maximum, so osmdroid zoom 17 becomes 0 and zoom 0 becomes 17.
 */
package com.selrivio.trackingm.engine.map.tilesource;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.XYTileSource;

public class GurtamHostingProvider extends XYTileSource {

    String id;

    public GurtamHostingProvider(String id) {
        super("GurtamHostingProvider", 0, 17, 256, null, new String[]{"http://render.mapsviewer.com/hst-api.wialon.com/gis_render/{x}_{y}_{z}/{id}/tile.png"});
        this.id = id;
    }

    @Override

    public String getTileURLString(MapTile aTile) {
        // zoom level is inverted relative to the maximum
        int z = (getMaximumZoomLevel() - aTile.getZoomLevel());

        // A null id is written as the text "null".
        return (getBaseUrl().replace("{z}", z+"")
                .replace("{x}", aTile.getX()+"")
                .replace("{y}", aTile.getY()+"")
                .replace("{id}", id+"")
        );
    }
}
