/*
 * Adds to the base presenter a request to show notifications already stored in the local database.
 */
package com.lorvizo.trackingm.push.core.mvp.presenter;

public interface NotificationsPresenter extends PushPresenter {

    void onGetNotifications();

}
