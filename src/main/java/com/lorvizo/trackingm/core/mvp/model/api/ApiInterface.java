/*
 * Declares the GET calls of the tracking server for Retrofit. Each method picks its service
 * through the svc query of a relative URL, and Retrofit resolves that URL against the base URL set
 * in ApiModule. getServers needs no arguments. Every other call names the chosen server by domain
 * and protocol, and every call except login also sends the sid that login returns. Objects passed
 * as params are sent through their toString, which renders them as JSON with ApiModule's Gson.
 * Each method returns a cold RxJava Observable, so the request runs once per subscription.
 */
package com.lorvizo.trackingm.core.mvp.model.api;

import com.lorvizo.trackingm.core.mvp.model.api.util.QueryCommandPapams;
import com.lorvizo.trackingm.core.mvp.model.api.util.QueryCreateGeozonePapams;
import com.lorvizo.trackingm.core.mvp.model.api.util.QueryDriverQualityPapams;
import com.lorvizo.trackingm.core.mvp.model.api.util.QueryExecReportPapams;
import com.lorvizo.trackingm.core.mvp.model.api.util.QueryLoginPapams;
import com.lorvizo.trackingm.core.mvp.model.api.util.QueryMessagesPapams;
import com.google.gson.JsonObject;

import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

import rx.Observable;

/**
 * Calls of the tracking server. "domain" is the DNS of the chosen server and "protocol" its type;
 * both travel as query parameters.
 */
public interface ApiInterface {

    /**
     * Takes no session or server arguments, so it can run first; its entries supply the domain and
     * protocol of the later calls.
     */
    @GET("?svc=get_servers")
    Observable<JsonObject> getServers();

    /**
     * Returns the sid the later calls need; params goes out as JSON with the login, password and
     * tz_offset keys.
     */
    @GET("?svc=login")
    Observable<JsonObject> login(
            @Query("domain") String domain,
            @Query("protocol") String protocol,
            @Query("lang") String lang,
            @Query("params") QueryLoginPapams params);

    /**
     * params here is a plain JsonObject, whose toString is already its JSON text.
     */
    @GET("?svc=get_groups")
    Observable<JsonObject> getGroups(
            @Query("domain") String domain,
            @Query("protocol") String protocol,
            @Query("params") JsonObject params,
            @Query("sid") String sid);

    @GET("?svc=get_geoitems")
    Observable<JsonObject> getGeoItems(
            @Query("domain") String domain,
            @Query("protocol") String protocol,
            @Query("sid") String sid);

    /**
     * The Void body is dropped, so subscribers learn only success or failure.
     */
    @GET("?svc=create_geozone")
    Observable<Void> createGeoItem(
            @Query("domain") String domain,
            @Query("protocol") String protocol,
            @Query("sid") String sid,
            @Query("params") QueryCreateGeozonePapams params);

    @GET("?svc=get_reports_group")
    Observable<JsonObject> getReportsGroup(
            @Query("domain") String domain,
            @Query("protocol") String protocol,
            @Query("sid") String sid);

    @GET("?svc=exec_cmd")
    Observable<JsonObject> execCommand(
            @Query("domain") String domain,
            @Query("protocol") String protocol,
            @Query("sid") String sid,
            @Query("params") QueryCommandPapams params);

    @GET("?svc=driver_quality")
    Observable<JsonObject> execDriverQuality(
            @Query("domain") String domain,
            @Query("protocol") String protocol,
            @Query("sid") String sid,
            @Query("params") QueryDriverQualityPapams params);

    @GET("?svc=get_messages")
    Observable<JsonObject> getMessages(
            @Query("domain") String domain,
            @Query("protocol") String protocol,
            @Query("sid") String sid,
            @Query("params") QueryMessagesPapams params);

    @GET("?svc=logout")
    Observable<JsonObject> logout(
            @Query("domain") String domain,
            @Query("protocol") String protocol,
            @Query("sid") String sid);

    /**
     * Streaming leaves the body unbuffered, so the caller reads it as it arrives and must close
     * it. Wrapping it in Response delivers non-2xx replies as values with their status and
     * headers, not as errors.
     */
    @Streaming
    @GET("?svc=exec_report")
    Observable<Response<ResponseBody>> execReport(
            @Query("domain") String domain,
            @Query("protocol") String protocol,
            @Query("sid") String sid,
            @Query("params") QueryExecReportPapams params);

    /**
     * Streams and wraps the reply like execReport and takes the same params class.
     */
    @Streaming
    @GET("?svc=exec_report_group")
    Observable<Response<ResponseBody>> execReportGroup(
            @Query("domain") String domain,
            @Query("protocol") String protocol,
            @Query("sid") String sid,
            @Query("params") QueryExecReportPapams params);
}
