/*
 * Unit group screen contract: it supplies auto-refresh settings, server settings, a session, a
 * filter string, a set of unit ids and a Group, and receives Realm units.
 */
package com.lorvizo.trackingm.core.mvp.view;

import com.lorvizo.trackingm.core.mvp.model.data.Group;
import com.lorvizo.trackingm.core.mvp.model.data.Session;
import com.lorvizo.trackingm.core.mvp.model.data.Unit;

import io.realm.RealmResults;

import java.util.Set;

public interface UnitsGroupView extends View {

    boolean isAutoRefresh();

    int getTimeOut();

    String getServerType();

    String getServerDns();

    Session getSession();

    String getFilter();

    Set<String> getUnitsIds();

    void showData(RealmResults<Unit> units);

    Group getGroup();
}
