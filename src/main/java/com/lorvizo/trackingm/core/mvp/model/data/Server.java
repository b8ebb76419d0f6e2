/*
 * Value object read from the server list by Gson and passed between Android components as a
 * Parcelable. Its only constructor takes a Parcel, so Gson creates it without running a
 * constructor and fills the fields by reflection. The Parcel constructor rebuilds it from three
 * strings.
 */
package com.lorvizo.trackingm.core.mvp.model.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One entry of the server list: display name, server type (the "protocol" of later calls) and DNS.
 */
public class Server implements Parcelable {

    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("type")
    @Expose
    private String type;
    @SerializedName("dns")
    @Expose
    private String dns;

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getDns() {
        return dns;
    }

    /**
     * Reads name, type and dns in the order writeToParcel writes them; changing either side alone
     * shifts every value.
     */
    protected Server(Parcel in) {
        name = in.readString();
        type = in.readString();
        dns = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(type);
        dest.writeString(dns);
    }

    public static final Parcelable.Creator<Server> CREATOR = new Parcelable.Creator<Server>() {
        @Override
        public Server createFromParcel(Parcel in) {
            return new Server(in);
        }

        @Override
        public Server[] newArray(int size) {
            return new Server[size];
        }
    };
}
