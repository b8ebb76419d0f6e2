/*
 * Single unit screen contract: it supplies auto-refresh settings, server settings, a session, a
 * unit id and a command with its data, receives the unit and a CommandResult, and has four
 * argument-free navigation callbacks.
 */
package com.lorvizo.trackingm.core.mvp.view;

import com.lorvizo.trackingm.core.mvp.model.data.Session;
import com.lorvizo.trackingm.core.mvp.model.data.Unit;
import com.lorvizo.trackingm.core.mvp.model.data.result.CommandResult;

public interface UnitView extends View {
    boolean isAutoRefresh();

    int getTimeOut();

    String getServerType();

    String getServerDns();

    Session getSession();

    String getUnitId();

    void showData(Unit unit);

    String getCommand();

    String getCommandData();

    void showExecCommand(CommandResult result);

    void showTracks();

    void showReports();

    void showMap();

    void showDriverQuality();
}
