package com.lorvizo.trackingm.core.mvp.view;

import com.lorvizo.trackingm.core.mvp.model.data.Group;

import io.realm.RealmResults;

/**
 * Group list screen. The presenter reads the filter and returns the matching groups.
 */
public interface GroupsView extends View {
    String getFilter();

    void showData(RealmResults<Group> groups);
}
