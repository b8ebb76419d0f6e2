/*
 * Realm entity and Parcelable for one group and its units. Gson fills it from the reply, and Realm
 * stores it under its string id. Android moves it between components by writing it to a Parcel and
 * rebuilding it through CREATOR and the protected constructor. Each Unit in the list goes through
 * Unit's own Parcelable code, so a change there also changes a Group's Parcel.
 */
package com.lorvizo.trackingm.core.mvp.model.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A group of units from the "groups" reply. units may be null when the reply has none.
 */
public class Group extends RealmObject implements Parcelable {

    @PrimaryKey
    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("units")
    @Expose
    private RealmList<Unit> units;

    public Group() {
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public RealmList<Unit> getUnits() {
        return units;
    }

    /**
     * A presence byte (0x01 present, 0x00 null) comes before the unit list, as writeToParcel
     * writes it.
     */
    protected Group(Parcel in) {
        id = in.readString();
        name = in.readString();
        if (in.readByte() == 0x01) {
            // Each Unit is rebuilt through Unit.CREATOR and copied into a fresh, unmanaged
            // RealmList, since the field takes a RealmList and not the ArrayList the Parcel
            // yields.
            List<Unit> list = in.createTypedArrayList(Unit.CREATOR);
            units = new RealmList<>();
            for (Unit unit : list) {
                units.add(unit);
            }
        } else {
            units = null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Values go through the getters so that a Realm-managed group writes its stored data. An
        // empty list writes 0x01 and a count of 0, so it reads back as an empty list, not null.
        dest.writeString(getId());
        dest.writeString(getName());
        if (getUnits() == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeTypedList(getUnits());
        }
    }

    public static final Parcelable.Creator<Group> CREATOR = new Parcelable.Creator<Group>() {
        @Override
        public Group createFromParcel(Parcel in) {
            return new Group(in);
        }

        @Override
        public Group[] newArray(int size) {
            return new Group[size];
        }
    };
}
