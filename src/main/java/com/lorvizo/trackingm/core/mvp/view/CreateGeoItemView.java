/*
 * View contract that supplies a distance, coordinates, a name, server settings and a session, plus
 * one showData callback that takes no arguments.
 */
package com.lorvizo.trackingm.core.mvp.view;

import com.lorvizo.trackingm.core.mvp.model.data.Session;

public interface CreateGeoItemView extends View {
    int getDistanceInMeters();

    double getLongitude();

    double getLatitude();

    String getGeoZoneName();

    String getServerType();

    String getServerDns();

    Session getSession();

    void showData();
}
