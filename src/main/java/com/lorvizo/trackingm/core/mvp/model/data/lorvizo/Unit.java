/*
 * Holds one tracked unit as Gson maps it from JSON: plain scalar fields, the nested Lmsg and
 * Driver objects, and lists of SensorValue and TemplateCommand entries, which Gson builds through
 * their own mappings or through a registered deserializer such as SensorValueDeserializer. Nothing
 * is computed here; the class only stores, returns and prints what was parsed, and any field may
 * be null when its member is absent.
 */
package com.lorvizo.trackingm.core.mvp.model.data.lorvizo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Unit{

    /**
     * Numeric members use boxed Integer so an absent member reads as null rather than 0; unboxing
     * a getter result without a check can throw NullPointerException.
     */
    @SerializedName("id")
        @Expose
    private Integer id;
    @SerializedName("creator")
        @Expose
    private Integer creator;
    @SerializedName("name")
        @Expose
    private String name;
    @SerializedName("hw_type")
        @Expose
    private String hwType;
    @SerializedName("hw_id")
        @Expose
    private String hwId;
    @SerializedName("phone")
        @Expose
    private String phone;
    /**
     * is_free and removed are kept as the Integer that was sent, not converted to boolean.
     */
    @SerializedName("is_free")
        @Expose
    private Integer isFree;
    @SerializedName("type")
        @Expose
    private String type;
    @SerializedName("fuel_norm")
        @Expose
    private String fuelNorm;
    @SerializedName("phone2")
        @Expose
    private String phone2;
    @SerializedName("max_permissible_speed")
        @Expose
    private Integer maxPermissibleSpeed;
    /**
     * Typed as Object, these members come back from Gson's default handling as maps, lists,
     * strings, booleans or Double values, so any JSON number here is a Double.
     */
    @SerializedName("unit_icon")
        @Expose
    private Object unitIcon;
    @SerializedName("options")
        @Expose
    private Object options;
    @SerializedName("info")
        @Expose
    private String info;
    @SerializedName("removed")
        @Expose
    private Integer removed;
    @SerializedName("lmsg")
        @Expose
    private Lmsg lmsg;
    /**
     * The null initializer changes nothing on parse: the list stays null when "sensors" is absent,
     * and otherwise holds one SensorValue per array element.
     */
    @SerializedName("sensors")
        @Expose
    private List<SensorValue> sensors = null;
    @SerializedName("driver")
        @Expose
    private Driver driver;
    /**
     * Null when "template_cmd" is absent; otherwise holds one TemplateCommand per array element,
     * in order.
     */
    @SerializedName("template_cmd")
        @Expose
    private List<TemplateCommand> templateCmd = null;
    /**
     * This field has no SerializedName or Expose: a Gson set to skip fields without Expose leaves
     * it null, and any other Gson binds it to a member literally named customFields.
     */
    private List<Object> customFields = null;
    
    public Integer getId() {
        return id;
    }
    
    public void setId(Integer id) {
        this.id = id;
    }
    
    public Integer getCreator() {
        return creator;
    }
    
    public void setCreator(Integer creator) {
        this.creator = creator;
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public String getHwType() {
        return hwType;
    }
    
    public void setHwType(String hwType) {
        this.hwType = hwType;
    }
    
    public String getHwId() {
        return hwId;
    }
    
    public void setHwId(String hwId) {
        this.hwId = hwId;
    }
    
    public String getPhone() {
        return phone;
    }
    
    public void setPhone(String phone) {
        this.phone = phone;
    }
    
    public Integer getIsFree() {
        return isFree;
    }
    
    public void setIsFree(Integer isFree) {
        this.isFree = isFree;
    }
    
    public String getType() {
        return type;
    }
    
    public void setType(String type) {
        this.type = type;
    }
    
    public String getFuelNorm() {
        return fuelNorm;
    }
    
    public void setFuelNorm(String fuelNorm) {
        this.fuelNorm = fuelNorm;
    }
    
    public String getPhone2() {
        return phone2;
    }
    
    public void setPhone2(String phone2) {
        this.phone2 = phone2;
    }
    
    public Integer getMaxPermissibleSpeed() {
        return maxPermissibleSpeed;
    }
    
    public void setMaxPermissibleSpeed(Integer maxPermissibleSpeed) {
        this.maxPermissibleSpeed = maxPermissibleSpeed;
    }
    
    public Object getUnitIcon() {
        return unitIcon;
    }
    
    public void setUnitIcon(Object unitIcon) {
        this.unitIcon = unitIcon;
    }
    
    public Object getOptions() {
        return options;
    }
    
    public void setOptions(Object options) {
        this.options = options;
    }
    
    public String getInfo() {
        return info;
    }
    
    public void setInfo(String info) {
        this.info = info;
    }
    
    public Integer getRemoved() {
        return removed;
    }
    
    public void setRemoved(Integer removed) {
        this.removed = removed;
    }
    
    public Lmsg getLmsg() {
        return lmsg;
    }
    
    public void setLmsg(Lmsg lmsg) {
        this.lmsg = lmsg;
    }
    
    /**
     * Returns the stored list itself, not a copy, so changes made through it show in this unit.
     */
    public List<SensorValue>getSensors() {
        return sensors;
    }
    
    public void setSensors(List<SensorValue> sensors) {
        this.sensors = sensors;
    }
    
    public Driver getDriver() {
        return driver;
    }
    
    public void setDriver(Driver driver) {
        this.driver = driver;
    }
    
    /**
     * Also returns the stored list, so callers share it with this unit.
     */
    public List<TemplateCommand> getTemplateCmd() {
        return templateCmd;
    }
    
    public void setTemplateCmd(List<TemplateCommand> templateCmd) {
        this.templateCmd = templateCmd;
    }
    
    public List<Object> getCustomFields() {
        return customFields;
    }
    
    public void setCustomFields(List<Object> customFields) {
        this.customFields = customFields;
    }
    
    @Override
    public String toString() {
        // Lists print through their own toString and Lmsg and Driver through theirs; string fields
        // are quoted, so a null one shows as 'null' in quotes.
        return "Unit{" +
                "id=" + id +
                ", creator=" + creator +
                ", name='" + name + '\'' +
                ", hwType='" + hwType + '\'' +
                ", hwId='" + hwId + '\'' +
                ", phone='" + phone + '\'' +
                ", isFree=" + isFree +
                ", type='" + type + '\'' +
                ", fuelNorm='" + fuelNorm + '\'' +
                ", phone2='" + phone2 + '\'' +
                ", maxPermissibleSpeed=" + maxPermissibleSpeed +
                ", unitIcon=" + unitIcon +
                ", options=" + options +
                ", info='" + info + '\'' +
                ", removed=" + removed +
                ", lmsg=" + lmsg +
                ", sensors=" + sensors +
                ", driver=" + driver +
                ", templateCmd=" + templateCmd +
                ", customFields=" + customFields +
                '}';
    }
    
}
