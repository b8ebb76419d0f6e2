package com.lorvizo.trackingm.push.core.mvp.view;

/**
 * Supplies the push account, the device token and the notification time range, and is told when
 * notifications are stored or the token is removed.
 */
public interface PushManagerView extends View {
    String getLogin();

    String getPassword();

    String getSessionId();

    String getToken();

    long getTimeFrom();

    long getTimeTo();

    boolean isShowPushNotify();

    void showNotifications();

    void showRemoveToken();
}
