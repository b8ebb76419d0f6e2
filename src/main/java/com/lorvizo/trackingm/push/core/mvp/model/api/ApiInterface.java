/*
 * Declares the remote push calls as Retrofit GET requests, each choosing its service through the
 * fixed svc query value and sending login, password and one params object.
 */
package com.lorvizo.trackingm.push.core.mvp.model.api;

import com.lorvizo.trackingm.push.core.mvp.model.api.util.QueryListPushPapams;
import com.lorvizo.trackingm.push.core.mvp.model.api.util.QueryTokenPapams;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

public interface ApiInterface
        {
            /**
             * The params object is sent through Retrofit's default string conversion, which is its
             * toString, and that renders JSON.
             */
            @GET( "?svc=add_token" )
    Observable<JsonObject> addPush(
            @Query( "login" ) String login,
            @Query( "pass" ) String password,
            @Query( "params" ) QueryTokenPapams params);

    @GET( "?svc=delete_token" )
    Observable<JsonObject> delPush(
            @Query( "login" ) String login,
            @Query( "pass" ) String password,
            @Query( "params" ) QueryTokenPapams params);

    /**
     * Typed as JsonElement, so the body may be an array as well as an object.
     */
    @GET( "?svc=get_push_notifications" )
    Observable<JsonElement> listPush(
            @Query( "login" ) String login,
            @Query( "pass" ) String password,
            @Query( "params" ) QueryListPushPapams params);

}
