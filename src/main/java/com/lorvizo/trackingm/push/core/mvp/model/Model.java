package com.lorvizo.trackingm.push.core.mvp.model;

import com.lorvizo.trackingm.push.core.mvp.model.data.Notification;

import rx.Observable;

/**
 * Push-subscription calls. Each returns a deferred Observable, and errors arrive through onError.
 */
public interface Model{
    Observable<Void> addPush(String login, String password, String token, String app);

    Observable<Void> delPush(String login, String password, String token, String app);

    /**
     * Lists notifications between from and to for the given token and app.
     */
    Observable<Notification[]> listPush(String login, String password, String token, String app, long from, long to);

}
