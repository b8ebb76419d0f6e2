/*
 * Holds a result of three lists and six counts parsed by Gson and lets it travel through an
 * Android Parcel. writeToParcel and the Parcel constructor must handle the same nine fields in the
 * same order, the three lists and then the six Integer values, each behind a one-byte flag that
 * marks null. CREATOR is the entry point Android uses to rebuild the object, and it calls the
 * protected constructor.
 */
package com.lorvizo.trackingm.core.mvp.model.data.result;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DriverQualityResult implements Parcelable {

    /**
     * The three lists hold untyped elements; as parsed by Gson's default handling they are maps,
     * lists, strings, booleans or Double values, which also decides what Parcel can write later.
     */
    @SerializedName("acc")
    @Expose
    private List<Object> acc;
    @SerializedName("crit")
    @Expose
    private List<Object> crit;
    @SerializedName("speed")
    @Expose
    private List<Object> speed;
    @SerializedName("quality_all")
    @Expose
    private Integer qualityAll;
    @SerializedName("count")
    @Expose
    private Integer count;
    @SerializedName("count_on_distance")
    @Expose
    private Integer countOnDistance;
    @SerializedName("quality_drivers")
    @Expose
    private Integer qualityDrivers;
    @SerializedName("night_percent")
    @Expose
    private Integer nightPercent;
    @SerializedName("city_speed_percent")
    @Expose
    private Integer citySpeedPercent;

    public List<Object> getAcc() {
        return acc;
    }

    public void setAcc(List<Object> acc) {
        this.acc = acc;
    }

    public List<Object> getCrit() {
        return crit;
    }

    public void setCrit(List<Object> crit) {
        this.crit = crit;
    }

    public List<Object> getSpeed() {
        return speed;
    }

    public void setSpeed(List<Object> speed) {
        this.speed = speed;
    }

    public Integer getQualityAll() {
        return qualityAll;
    }

    public void setQualityAll(Integer qualityAll) {
        this.qualityAll = qualityAll;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public Integer getCountOnDistance() {
        return countOnDistance;
    }

    public void setCountOnDistance(Integer countOnDistance) {
        this.countOnDistance = countOnDistance;
    }

    public Integer getQualityDrivers() {
        return qualityDrivers;
    }

    public void setQualityDrivers(Integer qualityDrivers) {
        this.qualityDrivers = qualityDrivers;
    }

    public Integer getNightPercent() {
        return nightPercent;
    }

    public void setNightPercent(Integer nightPercent) {
        this.nightPercent = nightPercent;
    }

    public Integer getCitySpeedPercent() {
        return citySpeedPercent;
    }

    public void setCitySpeedPercent(Integer citySpeedPercent) {
        this.citySpeedPercent = citySpeedPercent;
    }


    /**
     * Reads fields back in exactly the order writeToParcel wrote them; reordering either side
     * shifts every later read and garbles the values.
     */
    protected DriverQualityResult(Parcel in) {
        // A flag of 0x01 means a list follows; any other byte leaves the list null and reads
        // nothing more for it.
        if (in.readByte() == 0x01) {
            acc = new ArrayList<>();
            // readList adds elements to the list passed in, so a fresh empty list is made first;
            // the given class loader resolves any class names stored in the parcel.
            in.readList(acc, Object.class.getClassLoader());
        } else {
            acc = null;
        }
        if (in.readByte() == 0x01) {
            crit = new ArrayList<Object>();
            in.readList(crit, Object.class.getClassLoader());
        } else {
            crit = null;
        }
        if (in.readByte() == 0x01) {
            speed = new ArrayList<Object>();
            in.readList(speed, Object.class.getClassLoader());
        } else {
            speed = null;
        }
        // For counts the test is inverted: a 0x00 flag gives null and any other byte reads the int
        // that follows, e.g. flag 0x01 then 85 gives 85.
        qualityAll = in.readByte() == 0x00 ? null : in.readInt();
        count = in.readByte() == 0x00 ? null : in.readInt();
        countOnDistance = in.readByte() == 0x00 ? null : in.readInt();
        qualityDrivers = in.readByte() == 0x00 ? null : in.readInt();
        nightPercent = in.readByte() == 0x00 ? null : in.readInt();
        citySpeedPercent = in.readByte() == 0x00 ? null : in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each field is written as a flag byte, 0x00 for null or 0x01, followed by the value only when
     * it is non-null; a null qualityAll costs one byte, a value of 85 costs the byte plus a
     * four-byte int.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (acc == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            // writeList writes each element through Parcel's generic value writing, so an element
            // of a type Parcel cannot write makes this throw RuntimeException.
            dest.writeList(acc);
        }
        if (crit == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(crit);
        }
        if (speed == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(speed);
        }
        if (qualityAll == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(qualityAll);
        }
        if (count == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(count);
        }
        if (countOnDistance == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(countOnDistance);
        }
        if (qualityDrivers == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(qualityDrivers);
        }
        if (nightPercent == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(nightPercent);
        }
        if (citySpeedPercent == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(citySpeedPercent);
        }
    }

    /**
     * Android finds this static field by name to rebuild instances; newArray only allocates an
     * array of nulls of the given size.
     */
    public static final Parcelable.Creator<DriverQualityResult> CREATOR = new Parcelable.Creator<DriverQualityResult>() {
        @Override
        public DriverQualityResult createFromParcel(Parcel in) {
            return new DriverQualityResult(in);
        }

        @Override
        public DriverQualityResult[] newArray(int size) {
            return new DriverQualityResult[size];
        }
    };
}
