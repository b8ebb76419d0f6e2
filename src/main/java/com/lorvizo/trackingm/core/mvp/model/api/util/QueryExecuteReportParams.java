/*
 * Request params for exportReport, rendered as JSON by toString through ApiModule's Gson. from and
 * to are longs and always written. For example, ("7", 100, 200, "a", "b", null) gives
 * {"unit_id":"7","from":100,"to":200,"report_type":"a","export_type":"b"}, with the null lang left
 * out.
 */
package com.lorvizo.trackingm.core.mvp.model.api.util;

import com.lorvizo.trackingm.core.mvp.model.api.ApiModule;
import com.google.gson.annotations.SerializedName;

public class QueryExecuteReportParams {

    @SerializedName("unit_id")
    private String unitId;
    @SerializedName("from")
    private long from;
    @SerializedName("to")
    private long to;
    @SerializedName("report_type")
    private String reportType;
    @SerializedName("export_type")
    private String exportType;
    @SerializedName("lang")
    private String lang;

    public QueryExecuteReportParams(String unitId, long from, long to, String reportType, String exportType, String lang) {
        this.unitId = unitId;
        this.from = from;
        this.to = to;
        this.reportType = reportType;
        this.exportType = exportType;
        this.lang = lang;
    }

    @Override
    public String toString() {
        return ApiModule.getInstance().getGson().toJson(this, QueryExecuteReportParams.class);
    }

}
