/*
 * Builds tile URLs on a host given to the constructor, for zoom 0 to 18 with 256-pixel tiles. The
 * URL zoom counts down from the maximum, so osmdroid zoom 18 becomes 0 and zoom 5 becomes 13.
 */
package com.selrivio.trackingm.engine.map.tilesource;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.XYTileSource;

public class GurtamProProvider extends XYTileSource {

    String dns;

    public GurtamProProvider(String dns) {
        super("GurtamProProvider", 0, 18, 256, null, new String[]{"https://{dns}/map_gmaps/{x}_{y}_{z}.png"});
        this.dns = dns;
    }

    @Override

    public String getTileURLString(MapTile aTile) {
        // zoom level is inverted relative to the maximum
        int z = (getMaximumZoomLevel() - aTile.getZoomLevel());

        // A null dns is written as the text "null".
        return (getBaseUrl().replace("{z}", z+"")
                .replace("{x}", aTile.getX()+"")
                .replace("{y}", aTile.getY()+"")
                .replace("{dns}", dns+"")
        );
    }
}
