/*
 * Map screen contract: it supplies a set of unit ids, a time range, a geo item id, an auto-refresh
 * flag with its timeout, server settings and a session, and receives messages, units, a geo item
 * list or one geo item.
 */
package com.lorvizo.trackingm.core.mvp.view;

import com.lorvizo.trackingm.core.mvp.model.data.GeoItem;
import com.lorvizo.trackingm.core.mvp.model.data.Message;
import com.lorvizo.trackingm.core.mvp.model.data.Session;
import com.lorvizo.trackingm.core.mvp.model.data.Unit;

import java.util.List;
import java.util.Set;

public interface MapView extends View {
    Set<String> getUnitsIds();

    long getTimeFrom();

    long getTimeTo();

    long getGeoItemId();

    boolean isAutoRefresh();

    int getTimeOut();

    String getServerType();

    String getServerDns();

    Session getSession();

    void showMessages(List<Message> messages);

    void showUnits(List<Unit> units);

    void showGeoItems(List<GeoItem> geoItems);

    void showGeoItem(GeoItem geoItem);
}
