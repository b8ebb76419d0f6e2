/*
 * Contract for registering and removing the push token and loading notifications from the server.
 */
package com.lorvizo.trackingm.push.core.mvp.presenter;

public interface PushManagerPresenter extends PushPresenter {

    void onAddPushToken();

    void onLoadNotifications();

    void onRemovePushToken();

}
