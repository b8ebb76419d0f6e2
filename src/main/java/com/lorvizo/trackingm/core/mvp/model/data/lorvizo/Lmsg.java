/*
 * Gson holder for a unit's last message from the unit-info reply. It is not a RealmObject; its
 * values are copied onto a Unit's fields.
 */
package com.lorvizo.trackingm.core.mvp.model.data.lorvizo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The last message of a unit. lat and lon arrive as strings; time is in seconds.
 */
public class Lmsg {

    /**
     * Boxed fields stay null when the reply omits them, so callers must check before unboxing into
     * Unit's primitive setters.
     */
    @SerializedName("time")
    @Expose
    private Long time;
    /**
     * Strings here, so they must be parsed into Unit's double lat and lon.
     */
    @SerializedName("lat")
    @Expose
    private String lat;
    @SerializedName("lon")
    @Expose
    private String lon;
    @SerializedName("speed")
    @Expose
    private Integer speed;
    @SerializedName("course")
    @Expose
    private Integer course;
    @SerializedName("sats")
    @Expose
    private Integer sats;
    @SerializedName("address")
    @Expose
    private String address;
    @SerializedName("params")
    @Expose
    private String params;
    /**
     * SensorValueDeserializer, registered in ApiModule's Gson, parses each element. The list stays
     * null when the reply has no sensors key.
     */
    @SerializedName("sensors")
    @Expose
    private List<SensorValue> sensors = null;

    public Long getTime() {
        return time;
    }

    public String getLat() {
        return lat;
    }

    public String getLon() {
        return lon;
    }

    public Integer getSpeed() {
        return speed;
    }

    public Integer getCourse() {
        return course;
    }

    public Integer getSats() {
        return sats;
    }

    public String getAddress() {
        return address;
    }

    public String getParams() {
        return params;
    }

    public List<SensorValue> getSensors() {
        return sensors;
    }
}
