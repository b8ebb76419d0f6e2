/*
 * Fills Yandex tile URL templates with the tile's x, y and zoom, the current time in seconds and
 * the default locale. It serves zoom 0 to 23 with 256-pixel png tiles. Each public array holds the
 * templates for one layer, one per mirror host. The constructor takes one array and a name, and
 * getBaseUrl chooses which of the given templates to fill.
 */
package com.selrivio.trackingm.engine.map.tilesource;

import java.util.Locale;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Specific custom tile provider for yandex maps
 */
public class YandexMapProvider extends XYTileSource {

    private static final Logger logger = LoggerFactory.getLogger(YandexMapProvider.class);

    /**
     * The four templates differ only in their host.
     */
    public static String[] STANDARD = new String[]{
            "http://vec04.maps.yandex.net/tiles?l=map&v=2.28.0&x={x}&y={y}&z={z}&lang={lang}",
            "http://vec03.maps.yandex.net/tiles?l=map&v=2.28.0&x={x}&y={y}&z={z}&lang={lang}",
            "http://vec02.maps.yandex.net/tiles?l=map&v=2.28.0&x={x}&y={y}&z={z}&lang={lang}",
            "http://vec01.maps.yandex.net/tiles?l=map&v=2.28.0&x={x}&y={y}&z={z}&lang={lang}"
    };

    public static String[] SATELLITE = new String[]{
            "http://sat04.maps.yandex.net/tiles?l=sat&v=2.28.0&x={x}&y={y}&z={z}&lang={lang}",
            "http://sat03.maps.yandex.net/tiles?l=sat&v=2.28.0&x={x}&y={y}&z={z}&lang={lang}",
            "http://sat02.maps.yandex.net/tiles?l=sat&v=2.28.0&x={x}&y={y}&z={z}&lang={lang}",
            "http://sat01.maps.yandex.net/tiles?l=sat&v=2.28.0&x={x}&y={y}&z={z}&lang={lang}"
    };

    /**
     * The only template with {tm}, which is filled with the current Unix time in seconds, so the
     * URL changes from one second to the next.
     */
    public static String[] TRAFFIC = new String[]{
            "https://jgo.maps.yandex.net/1.1/tiles?l=trf&x={x}&y={y}&z={z}&scale=1&tm={tm}&lang={lang}"
    };

    public static String[] HYBRID = new String[]{
            "https://vec04.maps.yandex.net/tiles?l=skl&v=4.37.1&x={x}&y={y}&z={z}&scale=1&lang={lang}",
            "https://vec03.maps.yandex.net/tiles?l=skl&v=4.37.1&x={x}&y={y}&z={z}&scale=1&lang={lang}",
            "https://vec02.maps.yandex.net/tiles?l=skl&v=4.37.1&x={x}&y={y}&z={z}&scale=1&lang={lang}",
            "https://vec01.maps.yandex.net/tiles?l=skl&v=4.37.1&x={x}&y={y}&z={z}&scale=1&lang={lang}"
    };

    public static String[] PEOPLE = new String[]{
            "https://04.pvec.maps.yandex.net/?l=pmap&v=1429650000&x={x}&y={y}&z={z}&scale=1&lang={lang}",
            "https://03.pvec.maps.yandex.net/?l=pmap&v=1429650000&x={x}&y={y}&z={z}&scale=1&lang={lang}",
            "https://02.pvec.maps.yandex.net/?l=pmap&v=1429650000&x={x}&y={y}&z={z}&scale=1&lang={lang}",
            "https://01.pvec.maps.yandex.net/?l=pmap&v=1429650000&x={x}&y={y}&z={z}&scale=1&lang={lang}"
    };


    /**
     * Any of the arrays above can be passed; the zoom range and the tile size are the same for
     * every layer.
     */
    public YandexMapProvider(String name, String[] baseUrls) {
        super(name, 0, 23, 256, "png", baseUrls);
    }

    @Override
    public String getTileURLString(MapTile aTile) {

        // Placeholders absent from the chosen template are left as they are, so only TRAFFIC gets
        // a {tm} value. Zoom, x and y go in unchanged, with no inversion or padding. {lang} joins
        // the language and country of the default locale, as in "ru_RU". With no country set it
        // ends in an underscore, as in "en_".
        return getBaseUrl().replace("{x}", Integer.toString(aTile.getX()))
                .replace("{y}", Integer.toString(aTile.getY()))
                .replace("{z}", Integer.toString(aTile.getZoomLevel()))
                .replace("{tm}", Long.toString(System.currentTimeMillis()/1000))
                .replace("{lang}",  String.format("%s_%s", Locale.getDefault().getLanguage(), Locale.getDefault().getCountry()))
                ;
    }

}
