/*
 * Realm object holding a lat and lon pair. It is stored inside GeoItem's points and also sent in
 * QueryCreateGeozonePapams, where Gson writes it as an object with lat and lon keys. Realm needs
 * the empty constructor.
 */
package com.lorvizo.trackingm.core.mvp.model.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * One corner of a geozone, in degrees.
 */
public class Point extends RealmObject {

    @SerializedName("lat")
    @Expose
    private double lat;
    @SerializedName("lon")
    @Expose
    private double lon;

    public Point() {
    }

    public Point(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }
}
