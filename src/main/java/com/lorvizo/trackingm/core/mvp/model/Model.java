/*
 * Declares the app's remote data operations as rx Observables, so callers get each result by
 * subscribing rather than from a return value. login emits a Session, and getServers takes no
 * arguments at all. Calls bounded in time take their start and end as long values, and calls about
 * one unit also take its id as a string.
 */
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
 * getServers and login takes the server and protocol strings together with the session id.
 */
public interface Model {

    Observable<Session> login(String server, String protocol, String login, String password);
    Observable<Void> logout(String server, String protocol, String sid);
    Observable<Unit> getUnitInfo(String server, String protocol, String sid, String unitId);

    Observable<Server[]> getServers();
    Observable<Group[]> getGroups(String server, String protocol, String sid);
    Observable<Message[]> getMessages(String server, String protocol, String sid, String unitId, long start, long end);
    /**
     * Unlike getMessages, which emits an array, this emits a Pair of a Double and a List of
     * messages for the unit and time range.
     */
    Observable<Pair<Double, List<Message>>> createTrack(String server, String protocol, String sid, String unitId, long startTime, long endTime);

    Observable<GeoItem[]> getGeoItems(String server, String protocol, String sid);
    /**
     * The geo item is given as a name and a list of points, and the Observable is typed Void.
     */
    Observable<Void> createGeoItem(String server, String protocol, String sid, String name, List<Point> points);

    Observable<Report[]> getReports(String server, String protocol, String sid);
    /**
     * execReport and execReportGroup take the same arguments. The language is passed as one String,
     * and the result is a Uri.
     */
    Observable<Uri> execReport(String server, String protocol, String sid, String id, long startTime, long endTime, String template, String type, String language);

    Observable<ReportGroup[]> getReportsGroup(String server, String protocol, String sid);
    Observable<Uri> execReportGroup(String server, String protocol, String sid, String id, long startTime, long endTime, String template, String type, String language);

    /**
     * The command type and the command itself are both plain strings, and the outcome arrives as a
     * CommandResult.
     */
    Observable<CommandResult> execCommand(String server, String protocol, String sid, String unitId, String type, String command);

    Observable<DriverQualityResult> execDriverQuality(String server, String protocol, String sid, String unitId, long startTime, long endTime);
}
