/*
 * Loads the local unit list for selection and requests a driver quality report from the server for
 * one unit over a time range. onGetUnits runs an asynchronous Realm query sorted by name and
 * pushes every result set to the view. onExecDriverQuality passes the view's server, session id,
 * unit id and time range to the model and shows the returned result. The three request methods
 * share one subscription, so running the report or restoring the session stops the live unit
 * query. onStop closes the Realm opened in the constructor.
 */
package com.lorvizo.trackingm.core.mvp.presenter;

import android.content.Context;
import android.util.Log;

import com.lorvizo.trackingm.core.mvp.model.Model;
import com.lorvizo.trackingm.core.mvp.model.ModelImpl;
import com.lorvizo.trackingm.core.mvp.model.data.Session;
import com.lorvizo.trackingm.core.mvp.model.data.Unit;
import com.lorvizo.trackingm.core.mvp.model.data.result.DriverQualityResult;
import com.lorvizo.trackingm.core.mvp.view.DriverQualityView;

import io.realm.Realm;
import io.realm.RealmResults;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

public class DriverQualityPresenterImpl implements DriverQualityPresenter {
    private static final Logger logger = LoggerFactory.getLogger(DriverQualityPresenterImpl.class);

    private DriverQualityView view;
    private Model model;

    /**
     * Never null, so the first unsubscribe check needs no null guard.
     */
    private Subscription subscription = Subscriptions.empty();

    private Realm db;

    public DriverQualityPresenterImpl(Context context, DriverQualityView view) {
        this.view = view;
        this.model = new ModelImpl();
        db = Realm.getDefaultInstance();
    }

    @Override
    public void onGetUnits() {
        if (!subscription.isUnsubscribed()) subscription.unsubscribe();

        // asObservable emits the query results again each time Unit data changes and does not
        // complete on its own, so the view keeps refreshing until this subscription is cancelled.
        subscription = db.where(Unit.class)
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
    public void onExecDriverQuality() {
        if (!subscription.isUnsubscribed()) subscription.unsubscribe();

        // Every argument is read from the view when this call is made, not later when the request
        // runs on the io thread.
        subscription = model.execDriverQuality(
                view.getServerDns(),
                view.getServerType(),
                view.getSession().getSid(),
                view.getUnitId(),
                view.getTimeFrom(),
                view.getTimeTo())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DriverQualityResult>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.error(Log.getStackTraceString(e));
                        view.showError(e.getMessage());
                    }

                    @Override
                    public void onNext(DriverQualityResult data) {
                        view.showDriverQualityData(data);
                    }
                });
    }

    @Override
    public void onRestoreSession() {
        // Logs in again with the stored credentials and hands the new Session to the view; no
        // local data is touched.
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
        // Unsubscribing before closing detaches the live unit query before its Realm goes away.
        if (!subscription.isUnsubscribed()) subscription.unsubscribe();
        if (!db.isClosed()) db.close();
    }
}
