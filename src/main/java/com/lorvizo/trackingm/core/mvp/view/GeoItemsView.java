package com.lorvizo.trackingm.core.mvp.view;

import com.lorvizo.trackingm.core.mvp.model.data.GeoItem;

import io.realm.RealmResults;

/**
 * Geozone list screen. The presenter reads the filter and returns the matching geo items.
 */
public interface GeoItemsView extends View {
    String getFilter();

    void showData(RealmResults<GeoItem> geoItems);
}
