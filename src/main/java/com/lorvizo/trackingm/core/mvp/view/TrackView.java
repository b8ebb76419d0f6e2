/*
 * Track screen contract: it supplies a unit id, a time range, server settings and a session, and
 * receives Realm units plus a plain List of Message for the track.
 */
package com.lorvizo.trackingm.core.mvp.view;

import com.lorvizo.trackingm.core.mvp.model.data.Message;
import com.lorvizo.trackingm.core.mvp.model.data.Session;
import com.lorvizo.trackingm.core.mvp.model.data.Unit;

import io.realm.RealmResults;

import java.util.List;

public interface TrackView extends View {

    String getUnitId();

    long getTimeFrom();

    long getTimeTo();

    String getServerType();

    String getServerDns();

    Session getSession();

    void showData(RealmResults<Unit> units);

    void showTrackData(List<Message> messages);
}
