/*
 * Shows stored geo items, optionally filtered by name, and can restore the server session.
 * onGetGeoItems builds a Realm query from the view's filter and runs it asynchronously, sorted by
 * name. It re-sends the results to the view whenever geo items change, until another call or
 * onStop cancels the shared subscription. onStop also closes the Realm opened in the constructor,
 * so no further call can follow it.
 */
package com.lorvizo.trackingm.core.mvp.presenter;

import android.content.Context;
import android.util.Log;

import com.lorvizo.trackingm.core.mvp.model.Model;
import com.lorvizo.trackingm.core.mvp.model.ModelImpl;
import com.lorvizo.trackingm.core.mvp.model.data.GeoItem;
import com.lorvizo.trackingm.core.mvp.model.data.Session;
import com.lorvizo.trackingm.core.mvp.view.GeoItemsView;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

public class GeoItemsPresenterImpl implements GeoItemsPresenter {
    private static final Logger logger = LoggerFactory.getLogger(GeoItemsPresenterImpl.class);

    private GeoItemsView view;
    private Model model;

    private Subscription subscription = Subscriptions.empty();

    private Realm db;

    public GeoItemsPresenterImpl(Context context, GeoItemsView view) {
        this.view = view;
        this.model = new ModelImpl();
        this.db = Realm.getDefaultInstance();
    }

    @Override
    public void onGetGeoItems() {
        if (!subscription.isUnsubscribed()) subscription.unsubscribe();

        RealmQuery<GeoItem> query = db.where(GeoItem.class);
        // A null or empty filter adds no condition, so every geo item is listed. Otherwise
        // contains keeps names holding the text, case-sensitive by default, so "Depot" matches
        // "North Depot" but not "depot".
        if (null != view.getFilter() && !view.getFilter().equals("")) {
            query.contains("name", view.getFilter());
        }

        // Like any Realm async query, this must start on the Looper thread that owns db, which is
        // why both schedulers are the main thread.
        subscription = query
                .findAllSortedAsync("name")
                .asObservable()
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<RealmResults<GeoItem>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.error(Log.getStackTraceString(e));
                        view.showError(e.getMessage());
                    }

                    @Override
                    public void onNext(RealmResults<GeoItem> data) {
                        view.showData(data);
                    }
                });
    }

    @Override
    public void onRestoreSession() {
        // This also cancels the live list query, since the two operations share one subscription.
        if (!subscription.isUnsubscribed()) subscription.unsubscribe();

        subscription = model
                .login(view.getServerDns(), view.getServerType(), view.getLogin(), view.getPassword())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Session>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.error(Log.getStackTraceString(e));
                        view.showError(e.getMessage());
                    }

                    @Override
                    public void onNext(Session data) {
                        view.showRestoreSession(data);
                    }
                });
    }

    @Override
    public void onStop() {
        if (!subscription.isUnsubscribed()) subscription.unsubscribe();
        // Closing after unsubscribing detaches the list query before its Realm goes away.
        if (!db.isClosed()) db.close();
    }
}
