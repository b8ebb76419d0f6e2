/*
 * Request params for createGeoItem, rendered as JSON by toString through ApiModule's Gson. points
 * becomes an array of objects with lat and lon keys, in list order. A name and two points give
 * {"name":"A","points":[{"lat":1.0,"lon":2.0},{"lat":3.0,"lon":4.0}]}.
 */
package com.lorvizo.trackingm.core.mvp.model.api.util;

import com.lorvizo.trackingm.core.mvp.model.api.ApiModule;
import com.lorvizo.trackingm.core.mvp.model.data.Point;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class QueryCreateGeozonePapams {

    @SerializedName("name")
    private String name;
    @SerializedName("points")
    private List<Point> points;

    public QueryCreateGeozonePapams(String name, List<Point> points) {
        this.name = name;
        this.points = points;
    }

    @Override
    public String toString() {
        return ApiModule.getInstance().getGson().toJson(this, QueryCreateGeozonePapams.class);
    }

}
