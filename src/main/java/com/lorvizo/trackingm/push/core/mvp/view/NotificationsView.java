package com.lorvizo.trackingm.push.core.mvp.view;

import com.lorvizo.trackingm.push.core.mvp.model.data.Notification;

import io.realm.RealmResults;

/**
 * View that shows notifications matching the string returned by getFilter.
 */
public interface NotificationsView extends View {
    String getFilter();
    void showData(RealmResults<Notification> data);
}
