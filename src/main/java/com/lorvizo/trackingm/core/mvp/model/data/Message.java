package com.lorvizo.trackingm.core.mvp.model.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * One message of a unit from the "msgs" reply: position in degrees, time in seconds, speed in
 * km/h.
 */
public class Message extends RealmObject {

    @SerializedName("lat")
    @Expose
    private double lat;
    @SerializedName("lon")
    @Expose
    private double lon;
    @SerializedName("time")
    @Expose
    private long time;
    @SerializedName("speed")
    @Expose
    private int speed;

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public long getTime() {
        return time;
    }

    public int getSpeed() {
        return speed;
    }
}
