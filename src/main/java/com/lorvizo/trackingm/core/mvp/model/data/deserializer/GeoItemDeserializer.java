/*
 * Turns one JSON object into a GeoItem: a "poi" item gets a single lat/lon position and an
 * optional radius, any other type gets a list of points copied into a RealmList, and the id is
 * filled last.
 */
package com.lorvizo.trackingm.core.mvp.model.data.deserializer;

import com.lorvizo.trackingm.core.mvp.model.api.ApiModule;
import com.lorvizo.trackingm.core.mvp.model.data.GeoItem;
import com.lorvizo.trackingm.core.mvp.model.data.Point;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import io.realm.RealmList;

import java.lang.reflect.Type;

public class GeoItemDeserializer implements JsonDeserializer<GeoItem> {

    @Override
    public GeoItem deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();

        GeoItem item = new GeoItem();

        // A missing "name" or "type" member makes get return null, so these calls throw
        // NullPointerException.
        item.setName(jsonObject.get("name").getAsString());
        item.setType(jsonObject.get("type").getAsString());

        if (item.getType().equals("poi")) {
            item.setLat(jsonObject.get("lat").getAsDouble());
            item.setLon(jsonObject.get("lon").getAsDouble());
            item.setRadius(jsonObject.get("radius") != null ? jsonObject.get("radius").getAsInt() : 0);

        } else {
            // Any type other than "poi" lands here, so "points" must be present; the array is
            // parsed with ApiModule's Gson, not the passed context.
            Point[] pointArray = ApiModule.getInstance().getGson().fromJson(jsonObject.get("points").getAsJsonArray(), Point[].class);

            RealmList<Point> points = new RealmList<>();
            for (int i = 0; i < pointArray.length; i++) {
                points.add(pointArray[i]);
            }

            item.setPoints(points);
        }

        // The id is the item's own hashCode, taken only after the other fields have been filled.
        item.setId(item.hashCode());

        return item;
    }

}
