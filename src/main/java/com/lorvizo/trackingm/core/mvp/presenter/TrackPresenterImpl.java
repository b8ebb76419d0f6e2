package com.lorvizo.trackingm.core.mvp.presenter;

import android.content.Context;
import android.support.v4.util.Pair;
import android.util.Log;

import com.lorvizo.trackingm.core.mvp.model.Model;
import com.lorvizo.trackingm.core.mvp.model.ModelImpl;
import com.lorvizo.trackingm.core.mvp.model.data.Message;
import com.lorvizo.trackingm.core.mvp.model.data.Session;
import com.lorvizo.trackingm.core.mvp.model.data.Unit;
import com.lorvizo.trackingm.core.mvp.view.TrackView;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

/**
 * Presenter that lists units from the local cache and builds the track of one unit. The track's
 * messages replace the Message table, from which the map screen reads them back. All calls share
 * one subscription, so each new call cancels the previous one, including the live unit query.
 */
public class TrackPresenterImpl implements TrackPresenter {
    private static final Logger logger = LoggerFactory.getLogger(TrackPresenterImpl.class);

    private TrackView view;
    private Model model;

    private Subscription subscription = Subscriptions.empty();

    private Realm db;

    public TrackPresenterImpl(Context context, TrackView view) {
        this.view = view;
        this.model = new ModelImpl();
        db = Realm.getDefaultInstance();
    }

    @Override
    public void onGetUnits() {
        if (!subscription.isUnsubscribed()) subscription.unsubscribe();

        // Live results sorted by name: they emit again whenever the Unit table changes, until the
        // subscription is replaced or onStop runs. The Realm belongs to the main thread.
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
    public void onGetMessages() {
        if (!subscription.isUnsubscribed()) subscription.unsubscribe();

        // createTrack fetches the unit's messages for the range and keeps only the plausible ones;
        // the pair holds the distance and those messages.
        subscription = model.createTrack(
                view.getServerDns(),
                view.getServerType(),
                view.getSession().getSid(),
                view.getUnitId(),
                view.getTimeFrom(),
                view.getTimeTo())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Action1<Pair<Double, List<Message>>>() {
                    @Override
                    public void call(final Pair<Double, List<Message>> track) {
                        // Delete then insert in one synchronous transaction on the main thread, so
                        // the stored messages are exactly this track before the view opens the map
                        // that reads them by time.
                        db.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                realm.where(Message.class).findAll().deleteAllFromRealm();
                                for (Message message : track.second) {
                                    realm.copyToRealm(message);
                                }
                            }
                        });
                    }
                })
                .subscribe(new Observer<Pair<Double, List<Message>>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.error(Log.getStackTraceString(e));
                        view.showError(e.getMessage());
                    }

                    @Override
                    public void onNext(Pair<Double, List<Message>> data) {
                        view.showTrackData(data.second);
                    }
                });
    }

    @Override
    public void onRestoreSession() {
        if (!subscription.isUnsubscribed()) subscription.unsubscribe();

        // Logs in again with the stored credentials. The new session is only handed to the view
        // and is not saved here.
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
        // Unsubscribe before closing the Realm, so no live-results callback touches a closed
        // instance.
        if (!subscription.isUnsubscribed()) subscription.unsubscribe();
        if (!db.isClosed()) db.close();
    }
}
