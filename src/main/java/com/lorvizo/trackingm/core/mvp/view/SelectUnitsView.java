package com.lorvizo.trackingm.core.mvp.view;

import com.lorvizo.trackingm.core.mvp.model.data.Unit;

import io.realm.RealmResults;

/**
 * Unit selection screen. The presenter reads the filter and returns the matching units.
 */
public interface SelectUnitsView extends View {
    String getFilter();

    void showData(RealmResults<Unit> units);
}
