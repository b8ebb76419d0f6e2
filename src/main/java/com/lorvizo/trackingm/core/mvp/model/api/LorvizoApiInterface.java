/*
 * Declares four more GET calls, served from the same Retrofit, base URL and Gson as ApiInterface.
 * They send no domain, protocol or sid: login and pass identify the caller. Their params objects
 * go out as JSON through toString.
 */
package com.lorvizo.trackingm.core.mvp.model.api;

import com.lorvizo.trackingm.core.mvp.model.api.util.QueryExecuteReportGroupParams;
import com.lorvizo.trackingm.core.mvp.model.api.util.QueryExecuteReportParams;
import com.lorvizo.trackingm.core.mvp.model.api.util.QueryUnitInfoParams;
import com.google.gson.JsonObject;

import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

import rx.Observable;

/**
 * Calls that authenticate with the two halves of the session id ("login:pass") instead of the
 * session id itself.
 */
public interface LorvizoApiInterface {

    @GET("?svc=get_reports")
    Observable<JsonObject> getReportsList(
            @Query("login") String login,
            @Query("pass") String password);

    /**
     * The only call here that also sends lang.
     */
    @GET("?svc=get_unit_info")
    Observable<JsonObject> getUnitInfo(
            @Query("login") String login,
            @Query("pass") String password,
            @Query("lang") String lang,
            @Query("params") QueryUnitInfoParams params);

    /**
     * Streamed and wrapped in Response as in ApiInterface.execReport, so the caller closes the
     * body and checks the status.
     */
    @Streaming
    @GET("?svc=export_report")
    Observable<Response<ResponseBody>> exportReport(
            @Query("login") String login,
            @Query("pass") String password,
            @Query("params") QueryExecuteReportParams params);

    /**
     * Same handling as exportReport, keyed by group.
     */
    @Streaming
    @GET("?svc=export_report_group")
    Observable<Response<ResponseBody>> exportReportGroup(
            @Query("login") String login,
            @Query("pass") String password,
            @Query("params") QueryExecuteReportGroupParams params);
}
