/*
 * Holds one command template as Gson maps it from JSON, with snake_case member names bound to the
 * fields by SerializedName; it has no logic beyond getters, setters and toString.
 */
package com.lorvizo.trackingm.core.mvp.model.data.lorvizo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TemplateCommand {

    /**
     * Boxed Integer fields stay null when the member is missing from the JSON, so callers must
     * check before unboxing.
     */
    @SerializedName("id")
    @Expose
    private Integer id;
    @SerializedName("id_unit")
    @Expose
    private Integer idUnit;
    @SerializedName("type_cmd")
    @Expose
    private String typeCmd;
    @SerializedName("text_cmd")
    @Expose
    private String textCmd;
    @SerializedName("name_cmd")
    @Expose
    private String nameCmd;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getIdUnit() {
        return idUnit;
    }

    public void setIdUnit(Integer idUnit) {
        this.idUnit = idUnit;
    }

    public String getTypeCmd() {
        return typeCmd;
    }

    public void setTypeCmd(String typeCmd) {
        this.typeCmd = typeCmd;
    }

    public String getTextCmd() {
        return textCmd;
    }

    public void setTextCmd(String textCmd) {
        this.textCmd = textCmd;
    }

    public String getNameCmd() {
        return nameCmd;
    }

    public void setNameCmd(String nameCmd) {
        this.nameCmd = nameCmd;
    }

    @Override
    public String toString() {
        // Text fields are wrapped in single quotes, so a null one prints as 'null' inside the
        // quotes, the same as the text null.
        return "TemplateCommand{" +
                "id=" + id +
                ", idUnit=" + idUnit +
                ", typeCmd='" + typeCmd + '\'' +
                ", textCmd='" + textCmd + '\'' +
                ", nameCmd='" + nameCmd + '\'' +
                '}';
    }
}
