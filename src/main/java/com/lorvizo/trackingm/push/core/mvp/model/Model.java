package com.lorvizo.trackingm.push.core.mvp.model;

import com.lorvizo.trackingm.push.core.mvp.model.data.Notification;

import rx.Observable;

/**
 * Push-subscription calls. Each returns a deferred Observable, and errors arrive through onError.
 */
public interface Model{
    Observable<Void> addPush(String userId, String nameSessionActive, String token, String osName);

    Observable<Void> delPush(String userId, String nameSessionActive, String token, String osName);

    /**
     * Lists notifications between from and to for the given token and OS.
     */
    Observable<Notification[]> listPush(String userId, String nameSessionActive, String token, String osName, long from, long to);

}
