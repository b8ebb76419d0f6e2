/*
 * Request params for execDriverQuality, sent as JSON through toString and ApiModule's Gson. from,
 * to and flags are primitives, so Gson always writes them, even a 0 that was passed in. Only
 * unitId is left out when null.
 */
package com.lorvizo.trackingm.core.mvp.model.api.util;

import com.lorvizo.trackingm.core.mvp.model.api.ApiModule;
import com.google.gson.annotations.SerializedName;

public class QueryDriverQualityPapams {

    @SerializedName("unit_id")
    private String unitId;
    @SerializedName("from")
    private long from;
    @SerializedName("to")
    private long to;
    @SerializedName("flags")
    private int flags;

    public QueryDriverQualityPapams(String unitId, long from, long to, int flags) {
        this.unitId = unitId;
        this.from = from;
        this.to = to;
        this.flags = flags;
    }

    @Override
    public String toString() {
        return ApiModule.getInstance().getGson().toJson(this, QueryDriverQualityPapams.class);
    }

}
