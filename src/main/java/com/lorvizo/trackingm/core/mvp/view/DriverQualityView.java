/*
 * View contract for a driver quality screen: it supplies a unit id, a time range, server settings
 * and a session, and receives Realm units and a DriverQualityResult.
 */
package com.lorvizo.trackingm.core.mvp.view;

import com.lorvizo.trackingm.core.mvp.model.data.Session;
import com.lorvizo.trackingm.core.mvp.model.data.Unit;
import com.lorvizo.trackingm.core.mvp.model.data.result.DriverQualityResult;

import io.realm.RealmResults;

public interface DriverQualityView extends View {

    String getUnitId();

    long getTimeFrom();

    long getTimeTo();

    String getServerType();

    String getServerDns();

    Session getSession();

    void showData(RealmResults<Unit> units);

    void showDriverQualityData(DriverQualityResult result);
}
