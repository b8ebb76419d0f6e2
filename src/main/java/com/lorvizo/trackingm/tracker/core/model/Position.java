/*
 * Holds one location fix as a Realm object that can also travel in a Parcel, and converts it to
 * and from android.location.Location. formLocation builds a new Position from a fix, toLocation
 * rebuilds a Location from the stored fields, and copy duplicates one Position into a new
 * unmanaged instance. formLocation and copy set every field except isSend, so the new object
 * starts with isSend false; only the Parcel constructor and setSend give it another value. The
 * Parcel constructor and writeToParcel must handle the fields in one shared order.
 */
package com.lorvizo.trackingm.tracker.core.model;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

@RealmClass
public class Position extends RealmObject implements Parcelable {

    /**
     * Fix time in milliseconds as Location reports it; because it is the primary key, it must
     * differ between stored positions.
     */
    @PrimaryKey
    private long time;
    private double latitude;
    private double longitude;
    private double altitude;
    private float speed;
    private float bearing;
    /**
     * Marks whether the position counts as delivered; in a Parcel it travels as one byte, 1 for
     * true and 0 for false.
     */
    private boolean isSend;
    private String provider;

    public Position() {
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getBearing() {
        return bearing;
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    public boolean isSend() {
        return isSend;
    }

    public void setSend(boolean send) {
        isSend = send;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    @Override
    public String toString() {
        return "Position{" +
                "time=" + time +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", altitude=" + altitude +
                ", speed=" + speed +
                ", bearing=" + bearing +
                ", isSend=" + isSend +
                ", provider=" + provider +
                '}';
    }

    public static Position formLocation(Location location) {
        Position position = new Position();

        position.setTime(location.getTime());
        position.setLatitude(location.getLatitude());
        position.setLongitude(location.getLongitude());
        position.setAltitude(location.getAltitude());
        position.setSpeed(location.getSpeed());
        position.setBearing(location.getBearing());
        position.setProvider(location.getProvider());

        return position;
    }

    public static Location toLocation(Position position) {
        // The provider passed to this constructor is replaced by the stored one when setProvider
        // runs below.
        Location location = new Location("");

        location.setTime(position.getTime());
        location.setLatitude(position.getLatitude());
        location.setLongitude(position.getLongitude());
        location.setAltitude(position.getAltitude());
        location.setSpeed(position.getSpeed());
        location.setBearing(position.getBearing());
        location.setProvider(position.getProvider());

        return location;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; moving one read without the
     * matching write shifts every later field onto the wrong type.
     */
    protected Position(Parcel in) {
        time = in.readLong();
        latitude = in.readDouble();
        longitude = in.readDouble();
        altitude = in.readDouble();
        speed = in.readFloat();
        bearing = in.readFloat();
        // Only the byte 1 yields true; any other byte reads as false.
        isSend = in.readByte() == 1;
        provider = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(time);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeDouble(altitude);
        dest.writeFloat(speed);
        dest.writeFloat(bearing);
        dest.writeByte((byte) (isSend ? 1 : 0));
        dest.writeString(provider);
    }

    /**
     * Android uses this creator to rebuild Position objects, and arrays of them, from a Parcel.
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<Position> CREATOR = new Parcelable.Creator<Position>() {
        @Override
        public Position createFromParcel(Parcel in) {
            return new Position(in);
        }

        @Override
        public Position[] newArray(int size) {
            return new Position[size];
        }
    };

    /**
     * Builds a fresh Position rather than returning src, so the result is not tied to src's Realm
     * state; isSend is not carried over.
     */
    public static Position copy(Position src)
    {
        Position dst = new Position();
        dst.setTime(src.getTime());
        dst.setLatitude(src.getLatitude());
        dst.setLongitude(src.getLongitude());
        dst.setAltitude(src.getAltitude());
        dst.setSpeed(src.getSpeed());
        dst.setBearing(src.getBearing());
        dst.setProvider(src.getProvider());

        return dst;
    }
}
