package com.lorvizo.trackingm.core.mvp.model.data.lorvizo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A sensor reading of a unit. Built by SensorValueDeserializer: value is set for a numeric reading,
 * textValue for a text one.
 */
public class SensorValue {

    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("value")
    @Expose
    private Double value;
    @SerializedName("textValue")
    @Expose
    private String textValue;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(Double value) {
        this.value = value;
    }

    public String getTextValue() {
        return textValue;
    }

    public void setTextValue(String textValue) {
        this.textValue = textValue;
    }
}
