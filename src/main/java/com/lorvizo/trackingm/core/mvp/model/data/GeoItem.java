/*
 * Realm entity parsed from the geoitems reply and stored under id as its primary key. The
 * coordinate fields that matter depend on type. radius is boxed and stays null when nothing sets
 * it, while lat and lon fall back to 0.0. The setters let GeoItemDeserializer fill each field, id
 * included.
 */
package com.lorvizo.trackingm.core.mvp.model.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A geozone ("zone", drawn from its points) or a point of interest ("poi", one coordinate and a
 * radius in metres). Built by GeoItemDeserializer, which also sets the id.
 */
public class GeoItem extends RealmObject {

    /**
     * Has no SerializedName; its value comes from GeoItemDeserializer. Realm keeps one row per id,
     * so two items given the same id collide.
     */
    @PrimaryKey
    private long id;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("type")
    @Expose
    private String type;
    @SerializedName("lat")
    @Expose
    private double lat;
    @SerializedName("lon")
    @Expose
    private double lon;
    @SerializedName("radius")
    @Expose
    private Integer radius;
    @SerializedName("points")
    @Expose
    private RealmList<Point> points;

    /**
     * Realm needs this no-argument constructor to create managed copies.
     */
    public GeoItem() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public Integer getRadius() {
        return radius;
    }

    public void setRadius(Integer radius) {
        this.radius = radius;
    }

    public RealmList<Point> getPoints() {
        return points;
    }

    public void setPoints(RealmList<Point> points) {
        this.points = points;
    }
}
