package com.lorvizo.trackingm.core.mvp.presenter;

import android.content.Context;
import android.util.Log;

import com.lorvizo.trackingm.core.mvp.model.Model;
import com.lorvizo.trackingm.core.mvp.model.ModelImpl;
import com.lorvizo.trackingm.core.mvp.model.data.Session;
import com.lorvizo.trackingm.core.mvp.model.data.Unit;
import com.lorvizo.trackingm.core.mvp.view.SelectUnitsView;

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

/**
 * Presenter for choosing the units shown on the map. The units come from the local Realm cache,
 * sorted by name.
 */
public class SelectUnitsPresenterImpl implements SelectUnitsPresenter {
    private static final Logger logger = LoggerFactory.getLogger(SelectUnitsPresenterImpl.class);

    private SelectUnitsView view;
    private Model model;

    private Subscription subscription = Subscriptions.empty();

    private Realm db;

    public SelectUnitsPresenterImpl(Context context, SelectUnitsView view) {
        this.view = view;
        this.model = new ModelImpl();
        db = Realm.getDefaultInstance();
    }

    @Override
    public void onGetUnits() {
        if (!subscription.isUnsubscribed()) subscription.unsubscribe();

        RealmQuery<Unit> query = db.where(Unit.class);
        // Null or "" means no filter. Any other text keeps the units whose name contains it.
        if (null != view.getFilter() && !view.getFilter().equals("")) {
            query.contains("name", view.getFilter());
        }

        // Live results: every change to the Unit table reaches showData until this subscription is
        // replaced or onStop runs. The Realm belongs to the main thread, so the query runs there.
        subscription = query
                .findAllSortedAsync("name")
                .asObservable()
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<RealmResults<Unit>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.error(Log.getStackTraceString(e));
                        view.showError(e.getMessage());
                    }

                    @Override
                    public void onNext(RealmResults<Unit> data) {
                        view.showData(data);
                    }
                });
    }

    @Override
    public void onRestoreSession() {
        // Shares the subscription with the unit query, so restoring a session stops live list
        // updates.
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
        // Unsubscribe first, so no live-results callback touches a closed Realm.
        if (!db.isClosed()) db.close();
    }
}
