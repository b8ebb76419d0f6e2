/*
 * Holds the token registration fields that the add and delete calls send, and renders them as JSON
 * for the params query value.
 */
package com.lorvizo.trackingm.push.core.mvp.model.api.util;

import com.lorvizo.trackingm.push.core.mvp.model.api.PushApiModule;
import com.google.gson.annotations.SerializedName;

public class QueryTokenPapams {

    @SerializedName( "token" )
    private String token;
    @SerializedName("login")
    private String login;
    @SerializedName("app")
    private String app;
    @SerializedName("os")
    private String os;

    public QueryTokenPapams( String token, String login, String app, String os ) {
        this.token = token;
        this.login = login;
        this.app = app;
        this.os = os;
    }

    @Override
    public String toString() {
        // The JSON keys come from SerializedName, so renaming a Java field does not change what
        // the server receives.
        return PushApiModule.getInstance().getGson().toJson( this, QueryTokenPapams.class );
    }

}
