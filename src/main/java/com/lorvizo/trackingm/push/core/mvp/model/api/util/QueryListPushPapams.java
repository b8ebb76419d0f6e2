/*
 * Holds the query for listing push notifications between from and to, and renders itself as JSON,
 * which becomes the request's params value.
 */
package com.lorvizo.trackingm.push.core.mvp.model.api.util;

import com.lorvizo.trackingm.push.core.mvp.model.api.PushApiModule;
import com.google.gson.annotations.SerializedName;

public class QueryListPushPapams {

    @SerializedName("token")
    private String token;
    @SerializedName("application")
    private String application;
    @SerializedName("from")
    private long from;
    @SerializedName("to")
    private long to;

    public QueryListPushPapams( String token, String application, long from, long to ) {
        this.token = token;
        this.application = application;
        this.from = from;
        this.to = to;
    }

    @Override
    public String toString() {
        // Uses the shared Gson from PushApiModule, so that instance's naming and null handling
        // decide the output.
        return PushApiModule.getInstance().getGson().toJson( this, QueryListPushPapams.class );
    }

}
