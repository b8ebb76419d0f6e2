/*
 * Gson holder for a driver's name and phone from a reply. It is neither a RealmObject nor a
 * Parcelable, unlike Unit.
 */
package com.lorvizo.trackingm.core.mvp.model.data.lorvizo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The driver assigned to a unit.
 */
public class Driver {

    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("phone")
    @Expose
    private String phone;

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }
}
