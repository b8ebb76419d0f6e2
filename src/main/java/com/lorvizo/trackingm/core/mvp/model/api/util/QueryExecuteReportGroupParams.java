/*
 * Request params for exportReportGroup, sent as JSON through toString and ApiModule's Gson. It
 * differs from QueryExecuteReportParams only in group_id taking the place of unit_id. reportType,
 * exportType and lang are three adjacent strings in the constructor, so callers must keep their
 * order. A null among them is dropped from the JSON rather than sent as null.
 */
package com.lorvizo.trackingm.core.mvp.model.api.util;

import com.lorvizo.trackingm.core.mvp.model.api.ApiModule;
import com.google.gson.annotations.SerializedName;

public class QueryExecuteReportGroupParams {

    @SerializedName("group_id")
    private String groupId;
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

    public QueryExecuteReportGroupParams(String groupId, long from, long to, String reportType, String exportType, String lang) {
        this.groupId = groupId;
        this.from = from;
        this.to = to;
        this.reportType = reportType;
        this.exportType = exportType;
        this.lang = lang;
    }

    @Override
    public String toString() {
        return ApiModule.getInstance().getGson().toJson(this, QueryExecuteReportGroupParams.class);
    }

}
