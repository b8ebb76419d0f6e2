/*
 * Request params for execCommand, sent as one JSON query value. Retrofit turns the object into
 * text with toString, which uses ApiModule's Gson and the SerializedName keys. Gson leaves out
 * null fields, so ("7", "x", null) is sent as {"unit_id":"7","cmd":"x"}.
 */
package com.lorvizo.trackingm.core.mvp.model.api.util;

import com.lorvizo.trackingm.core.mvp.model.api.ApiModule;
import com.google.gson.annotations.SerializedName;

public class QueryCommandPapams {

    @SerializedName("unit_id")
    private String unitId;
    @SerializedName("cmd")
    private String cmd;
    @SerializedName("param")
    private String param;

    public QueryCommandPapams(String unitId, String cmd, String param) {
        this.unitId = unitId;
        this.cmd = cmd;
        this.param = param;
    }

    @Override
    public String toString() {
        return ApiModule.getInstance().getGson().toJson(this, QueryCommandPapams.class);
    }

}
