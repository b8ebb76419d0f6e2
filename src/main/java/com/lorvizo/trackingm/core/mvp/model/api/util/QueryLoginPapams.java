/*
 * Request params for login, sent as one JSON query value through toString and ApiModule's Gson.
 * The login and password keys carry the credentials. tzOffset is a long and is always written,
 * even when 0.
 */
package com.lorvizo.trackingm.core.mvp.model.api.util;

import com.lorvizo.trackingm.core.mvp.model.api.ApiModule;
import com.google.gson.annotations.SerializedName;

public class QueryLoginPapams {

    @SerializedName("login")
    private String login;
    @SerializedName("password")
    private String password;
    @SerializedName("tz_offset")
    private long tzOffset;

    public QueryLoginPapams(String login, String password, long tzOffset) {
        this.login = login;
        this.password = password;
        this.tzOffset = tzOffset;
    }

    @Override
    public String toString() {
        return ApiModule.getInstance().getGson().toJson(this, QueryLoginPapams.class);
    }

}
