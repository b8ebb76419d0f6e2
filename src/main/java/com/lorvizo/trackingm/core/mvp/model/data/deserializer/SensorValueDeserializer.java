/*
 * Reads a SensorValue from JSON, keeping the name and filling either the numeric value or the text
 * value depending on whether "value" is a JSON number or a JSON string.
 */
package com.lorvizo.trackingm.core.mvp.model.data.deserializer;

import com.lorvizo.trackingm.core.mvp.model.data.lorvizo.SensorValue;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class SensorValueDeserializer implements JsonDeserializer<SensorValue> {
    @Override
    public SensorValue deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();

        SensorValue item = new SensorValue();

        // Without a "name" member get returns null and this throws NullPointerException.
        item.setName(jsonObject.get("name").getAsString());

        // A JSON null, boolean, object or array "value" matches neither check, so neither setter
        // runs; for example {"name":"t","value":3.5} sets 3.5 and never looks at "textValue".
        if (jsonObject.get("value") != null && jsonObject.get("value").isJsonPrimitive() && jsonObject.get("value").getAsJsonPrimitive().isNumber()) {
            item.setValue(jsonObject.get("value").getAsDouble());
        }

        // When "value" is a string, the text is read from the separate "textValue" member, or is
        // the string itself where there is no such member.
        if (jsonObject.get("value") != null && jsonObject.get("value").isJsonPrimitive() && jsonObject.get("value").getAsJsonPrimitive().isString()) {
            item.setTextValue((jsonObject.has("textValue") ? jsonObject.get("textValue") : jsonObject.get("value")).getAsString());
        }

        return item;
    }
}
