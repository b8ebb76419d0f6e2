package com.lorvizo.trackingm.core.mvp.model;

import android.net.Uri;
import android.support.v4.util.Pair;

import com.lorvizo.trackingm.core.mvp.model.data.GeoItem;
import com.lorvizo.trackingm.core.mvp.model.data.Group;
import com.lorvizo.trackingm.core.mvp.model.data.Message;
import com.lorvizo.trackingm.core.mvp.model.data.Point;
import com.lorvizo.trackingm.core.mvp.model.data.Report;
import com.lorvizo.trackingm.core.mvp.model.data.ReportGroup;
import com.lorvizo.trackingm.core.mvp.model.data.Server;
import com.lorvizo.trackingm.core.mvp.model.data.Session;
import com.lorvizo.trackingm.core.mvp.model.data.Unit;
import com.lorvizo.trackingm.core.mvp.model.data.result.CommandResult;
import com.lorvizo.trackingm.core.mvp.model.data.result.DriverQualityResult;

import java.util.List;

import rx.Observable;

/**
 * Data access for the tracking app, where each call returns an rx Observable. Every call except
 * getServers and login takes the server and session strings together with the login name.
 */
public interface Model {

    Observable<Session> login(String server, String login, String password, String language);
    Observable<Void> logout(String server, String session, String login);
    Observable<Unit> getUnitInfo(String server, String session, String login, String unitId);

    Observable<Server[]> getServers();
    Observable<Group[]> getGroups(String server, String session, String login);
    Observable<Message[]> getMessages(String server, String session, String login, String unitId, long start, long end);
    /**
     * Pairs a Double with the unit's message list between startTime and endTime.
     */
    Observable<Pair<Double, List<Message>>> createTrack(String server, String session, String login, String unitId, long startTime, long endTime);

    Observable<GeoItem[]> getGeoItems(String server, String session, String login);
    Observable<Void> createGeoItem(String server, String session, String login, String name, List<Point> points);

    Observable<Report[]> getReports(String server, String session, String login);
    /**
     * execReport and execReportGroup take the same arguments. Units are passed as one String, and
     * the result is a Uri.
     */
    Observable<Uri> execReport(String server, String session, String login, String id, long startTime, long endTime, String template, String type, String units);

    Observable<ReportGroup[]> getReportsGroup(String server, String session, String login);
    Observable<Uri> execReportGroup(String server, String session, String login, String id, long startTime, long endTime, String template, String type, String units);

    Observable<CommandResult> execCommand(String server, String session, String login, String unitId, String type, String command);

    Observable<DriverQualityResult> execDriverQuality(String server, String session, String login, String unitId, long startTime, long endTime);
}
