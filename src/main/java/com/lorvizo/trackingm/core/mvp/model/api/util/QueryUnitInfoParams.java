/*
 * Request params for getUnitInfo, sent through toString as JSON. A null unitId gives {}, since
 * Gson leaves out null fields.
 */
package com.lorvizo.trackingm.core.mvp.model.api.util;

import com.lorvizo.trackingm.core.mvp.model.api.ApiModule;
import com.google.gson.annotations.SerializedName;

public class QueryUnitInfoParams {

    @SerializedName("unit_id")
    private String unitId;

    public QueryUnitInfoParams(String unitId) {
        this.unitId = unitId;
    }

    @Override
    public String toString() {
        return ApiModule.getInstance().getGson().toJson(this, QueryUnitInfoParams.class);
    }

}
