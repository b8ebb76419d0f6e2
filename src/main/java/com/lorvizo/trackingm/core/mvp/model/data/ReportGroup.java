package com.lorvizo.trackingm.core.mvp.model.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A report template for groups, from the "reports" reply. resourceId names the resource that
 * holds the template.
 */
public class ReportGroup extends RealmObject {

    @PrimaryKey
    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("resource_id")
    @Expose
    private String resourceId;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getResourceId() {
        return resourceId;
    }
}
