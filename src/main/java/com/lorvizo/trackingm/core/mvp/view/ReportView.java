/*
 * Report screen contract: it supplies a unit id, a group id, a time range, and a report type,
 * group, format and Report, plus server settings and a session. In return it receives Realm
 * results for units with reports or for groups with report groups, and a Uri to show.
 */
package com.lorvizo.trackingm.core.mvp.view;

import android.net.Uri;

import com.lorvizo.trackingm.core.mvp.model.data.Group;
import com.lorvizo.trackingm.core.mvp.model.data.Report;
import com.lorvizo.trackingm.core.mvp.model.data.ReportGroup;
import com.lorvizo.trackingm.core.mvp.model.data.Session;
import com.lorvizo.trackingm.core.mvp.model.data.Unit;

import io.realm.RealmResults;

public interface ReportView extends View {
    String getUnitId();

    String getGroupId();

    long getTimeFrom();

    long getTimeTo();

    int getReportType();

    ReportGroup getReportGroup();

    String getReportFormat();

    Report getReport();

    String getServerType();

    String getServerDns();

    Session getSession();

    void showReportData(RealmResults<Unit> units, RealmResults<Report> reports);

    void showReportGroupData(RealmResults<Group> groups, RealmResults<ReportGroup> reportGroups);

    void showReport(Uri uri);
}
