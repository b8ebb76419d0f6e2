/*
 * Request params shared by execReport and execReportGroup, rendered as JSON by toString through
 * ApiModule's Gson. id, templateId, resourceId, format and lang are strings and drop out of the
 * JSON when null; from, to and tzOffset are longs and always appear. The constructor takes eight
 * values in key order. Swapping two neighbouring strings, such as templateId and resourceId, still
 * compiles but sends each value under the other's key.
 */
package com.lorvizo.trackingm.core.mvp.model.api.util;

import com.lorvizo.trackingm.core.mvp.model.api.ApiModule;
import com.google.gson.annotations.SerializedName;

public class QueryExecReportPapams {

    @SerializedName("id")
    private String id;
    @SerializedName("from")
    private long from;
    @SerializedName("to")
    private long to;
    @SerializedName("template_id")
    private String templateId;
    @SerializedName("resource_id")
    private String resourceId;
    @SerializedName("format")
    private String format;
    @SerializedName("lang")
    private String lang;
    @SerializedName("tz_offset")
    private long tzOffset;

    public QueryExecReportPapams(String id, long from, long to, String templateId, String resourceId, String format, String lang, long tzOffset) {
        this.id = id;
        this.from = from;
        this.to = to;
        this.templateId = templateId;
        this.resourceId = resourceId;
        this.format = format;
        this.lang = lang;
        this.tzOffset = tzOffset;
    }

    @Override
    public String toString() {
        return ApiModule.getInstance().getGson().toJson(this, QueryExecReportPapams.class);
    }

}
