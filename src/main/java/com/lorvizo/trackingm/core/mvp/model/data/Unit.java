/*
 * Realm entity and Parcelable for one tracked unit. Gson fills it from a reply, Realm stores it
 * under its string id, and the setters overwrite single fields in place. writeToParcel and the
 * protected constructor flatten its fields into a Parcel in one fixed order, and Group reuses
 * CREATOR to carry its unit lists. Primitive fields stay 0 when the reply lacks them, and string
 * fields stay null.
 */
package com.lorvizo.trackingm.core.mvp.model.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A tracked unit as stored in Realm: the units of the "groups" reply, updated from the unit info of
 * its last message. time is in seconds, speed in km/h. sensors is a "name:value;" list, cmd a JSON
 * array of command names.
 */
public class Unit extends RealmObject implements Parcelable {

    /**
     * Realm keeps one row per id, so storing a unit whose id is already present needs an
     * update-aware insert; a plain insert fails on the duplicate key.
     */
    @PrimaryKey
    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("time")
    @Expose
    private long time;
    @SerializedName("lat")
    @Expose
    private double lat;
    @SerializedName("lon")
    @Expose
    private double lon;
    @SerializedName("speed")
    @Expose
    private int speed;
    @SerializedName("course")
    @Expose
    private int course;
    @SerializedName("sats")
    @Expose
    private int sats;
    @SerializedName("address")
    @Expose
    private String address;
    @SerializedName("phone")
    @Expose
    private String phone;
    @SerializedName("driver_name")
    @Expose
    private String driverName;
    @SerializedName("driver_phone")
    @Expose
    private String driverPhone;
    @SerializedName("params")
    @Expose
    private String params;
    /**
     * In the stated format, two sensors would read a:1;b:2; with each pair ending in ';'.
     */
    @SerializedName("sensors")
    @Expose
    private String sensors;
    @SerializedName("custom")
    @Expose
    private String custom;
    /**
     * Kept as text, for example ["c1","c2"], so it must be parsed before use.
     */
    @SerializedName("cmd")
    @Expose
    private String cmd;
    @SerializedName("icon")
    @Expose
    private String icon;

    /**
     * Realm and Gson create units through this no-argument constructor.
     */
    public Unit() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getTime() {
        return time;
    }

    /**
     * On a managed unit, this setter and the others write to the database, so they must run inside
     * a Realm write transaction.
     */
    public void setTime(long time) {
        this.time = time;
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

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getCourse() {
        return course;
    }

    public void setCourse(int course) {
        this.course = course;
    }

    public int getSats() {
        return sats;
    }

    public void setSats(int sats) {
        this.sats = sats;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public String getDriverPhone() {
        return driverPhone;
    }

    public void setDriverPhone(String driverPhone) {
        this.driverPhone = driverPhone;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public String getSensors() {
        return sensors;
    }

    public void setSensors(String sensors) {
        this.sensors = sensors;
    }

    public String getCustom() {
        return custom;
    }

    public void setCustom(String custom) {
        this.custom = custom;
    }

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    /**
     * icon has no setter, so only Gson or the Parcel constructor gives it a value.
     */
    public String getIcon() {
        return icon;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected Unit(Parcel in) {
        // Seventeen positional values with no names: two strings, a long, two doubles, three ints,
        // then nine strings. They must match writeToParcel type by type.
        id = in.readString();
        name = in.readString();
        time = in.readLong();
        lat = in.readDouble();
        lon = in.readDouble();
        speed = in.readInt();
        course = in.readInt();
        sats = in.readInt();
        address = in.readString();
        phone = in.readString();
        driverName = in.readString();
        driverPhone = in.readString();
        params = in.readString();
        sensors = in.readString();
        custom = in.readString();
        cmd = in.readString();
        icon = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Stored units are put into Intents too, so the values are read through the getters.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // On a managed unit Realm does not fill the Java fields themselves; only the getters read
        // the stored values.
        dest.writeString(getId());
        dest.writeString(getName());
        dest.writeLong(getTime());
        dest.writeDouble(getLat());
        dest.writeDouble(getLon());
        dest.writeInt(getSpeed());
        dest.writeInt(getCourse());
        dest.writeInt(getSats());
        dest.writeString(getAddress());
        dest.writeString(getPhone());
        dest.writeString(getDriverName());
        dest.writeString(getDriverPhone());
        dest.writeString(getParams());
        dest.writeString(getSensors());
        dest.writeString(getCustom());
        dest.writeString(getCmd());
        dest.writeString(getIcon());
    }

    /**
     * Group's Parcel constructor passes this CREATOR to createTypedArrayList to rebuild its units.
     */
    public static final Parcelable.Creator<Unit> CREATOR = new Parcelable.Creator<Unit>() {
        @Override
        public Unit createFromParcel(Parcel in) {
            return new Unit(in);
        }

        @Override
        public Unit[] newArray(int size) {
            return new Unit[size];
        }
    };
}
