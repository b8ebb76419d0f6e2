/*
 * Main screen contract with argument-free navigation callbacks for each section, plus a Session
 * getter.
 */
package com.lorvizo.trackingm.core.mvp.view;

import com.lorvizo.trackingm.core.mvp.model.data.Session;

public interface MainView extends View {
    void showGroups();

    void showMap();

    void showGeoItems();

    void showTracks();

    void showReports();

    void showNotifications();

    void showDriverQuality();

    void showLogout();

    Session getSession();
}
