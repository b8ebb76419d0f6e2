package com.lorvizo.trackingm.core.mvp.model.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Log-in reply of the server: the session id sent with every later call and the banner of the main
 * menu. Carried between activities as the "session" extra.
 */
public class Session implements Parcelable {

    @SerializedName("sid")
    @Expose
    private String sid;
    @SerializedName("banner")
    @Expose
    private String banner;

    public String getSid() {
        return sid;
    }

    public String getBanner() {
        return banner;
    }

    protected Session(Parcel in) {
        sid = in.readString();
        banner = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sid);
        dest.writeString(banner);
    }

    public static final Parcelable.Creator<Session> CREATOR = new Parcelable.Creator<Session>() {
        @Override
        public Session createFromParcel(Parcel in) {
            return new Session(in);
        }

        @Override
        public Session[] newArray(int size) {
            return new Session[size];
        }
    };
}
