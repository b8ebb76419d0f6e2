/*
 * Maps one push notification record from the server's JSON through Gson and into Realm storage.
 * The id primary key lets a record fetched again replace the stored copy instead of adding a
 * second one. The list query filters on message and sorts by timeMsg.
 */
package com.lorvizo.trackingm.push.core.mvp.model.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Notification extends RealmObject {

    /**
     * PushManagerPresenterImpl stores records with copyToRealmOrUpdate, so two notifications with
     * id 7 end up as one row holding the later values.
     */
    @PrimaryKey
    @SerializedName( "id" )
    @Expose
    private Integer id;
    @SerializedName( "type" )
    @Expose
    private String type;
    @SerializedName( "id_phone" )
    @Expose
    private String idPhone;
    @SerializedName( "application" )
    @Expose
    private String application;
    @SerializedName( "message" )
    @Expose
    private String message;
    /**
     * This is the ascending sort key for the notifications list. It is a boxed Long, so a record
     * without time_msg is stored as null.
     */
    @SerializedName( "time_msg" )
    @Expose
    private Long timeMsg;
    @SerializedName( "time_send" )
    @Expose
    private Long timeSend;
    @SerializedName( "id_user" )
    @Expose
    private Integer idUser;

    /**
     * @return The id
     */
    public Integer getId() {
        return id;
    }

    /**
     * @param id The id
     */
    public void setId( Integer id ) {
        // The primary key of a Realm-managed object cannot be changed, so setting it only makes
        // sense on an unmanaged instance before it is stored.
        this.id = id;
    }

    /**
     * @return The type
     */
    public String getType() {
        return type;
    }

    /**
     * @param type The type
     */
    public void setType( String type ) {
        this.type = type;
    }

    /**
     * @return The idPhone
     */
    public String getIdPhone() {
        return idPhone;
    }

    /**
     * @param idPhone The id_phone
     */
    public void setIdPhone( String idPhone ) {
        this.idPhone = idPhone;
    }

    /**
     * @return The application
     */
    public String getApplication() {
        return application;
    }

    /**
     * @param application The application
     */
    public void setApplication( String application ) {
        this.application = application;
    }

    /**
     * @return The message
     */
    public String getMessage() {
        return message;
    }

    /**
     * @param message The message
     */
    public void setMessage( String message ) {
        // On a managed instance, setters must run inside a write transaction; on objects parsed by
        // Gson they just set the field.
        this.message = message;
    }

    /**
     * @return The timeMsg
     */
    public Long getTimeMsg() {
        return timeMsg;
    }

    /**
     * @param timeMsg The time_msg
     */
    public void setTimeMsg( Long timeMsg ) {
        this.timeMsg = timeMsg;
    }

    /**
     * @return The timeSend
     */
    public Long getTimeSend() {
        return timeSend;
    }

    /**
     * @param timeSend The time_send
     */
    public void setTimeSend( Long timeSend ) {
        this.timeSend = timeSend;
    }

    /**
     * @return The idUser
     */
    public Integer getIdUser() {
        return idUser;
    }

    /**
     * @param idUser The id_user
     */
    public void setIdUser( Integer idUser ) {
        this.idUser = idUser;
    }

    @Override
    public String toString() {
        // Null fields print as the text null, and string values are single-quoted.
        return "Notification{" +
                "id=" + id +
                ", type='" + type + '\'' +
                ", idPhone='" + idPhone + '\'' +
                ", application='" + application + '\'' +
                ", message='" + message + '\'' +
                ", timeMsg=" + timeMsg +
                ", timeSend=" + timeSend +
                ", idUser=" + idUser +
                '}';
    }

}
