/*
 * The constructor opens a Realm instance that the presenter owns until onStop. onLoadData and
 * onRestoreSession each cancel whatever the one shared subscription holds before starting their
 * own stream, so the two never run together. Results and errors reach the view on the main thread.
 * Failures are logged in full and shown by their message. onStop must be the last call, because it
 * ends the stream and then closes the Realm.
 */
package com.lorvizo.trackingm.core.mvp.presenter;

import android.content.Context;
import android.support.v4.util.Pair;
import android.util.Log;

import com.lorvizo.trackingm.core.mvp.model.Model;
import com.lorvizo.trackingm.core.mvp.model.ModelImpl;
import com.lorvizo.trackingm.core.mvp.model.data.Group;
import com.lorvizo.trackingm.core.mvp.model.data.Report;
import com.lorvizo.trackingm.core.mvp.model.data.ReportGroup;
import com.lorvizo.trackingm.core.mvp.model.data.Session;
import com.lorvizo.trackingm.core.mvp.model.data.Unit;
import com.lorvizo.trackingm.core.mvp.view.ReportView;

import io.realm.Realm;
import io.realm.RealmResults;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func2;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

/**
 * Presenter for the report screen. It reads the objects and report templates from the local Realm
 * cache, which the menu fills before opening this screen: units with unit reports for report type
 * 0, groups with group reports otherwise. The report itself is built by the download service.
 */
public class ReportPresenterImpl implements ReportPresenter {
    /**
     * Gets the full stack trace of each failure, while the view gets only its message.
     */
    private static final Logger logger = LoggerFactory.getLogger(ReportPresenterImpl.class);

    private ReportView view;
    private Model model;

    /**
     * Never null, so each method can test and cancel it without a null check. It holds the stream
     * of whichever of onLoadData or onRestoreSession ran last.
     */
    private Subscription subscription = Subscriptions.empty();

    /**
     * The live queries and the objects they hand to the view belong to this instance, so it must
     * stay open while any list is shown.
     */
    private Realm db;

    /**
     * Each presenter makes its own model and opens its own Realm instance, which only onStop
     * releases.
     */
    public ReportPresenterImpl(Context context, ReportView view) {
        this.view = view;
        this.model = new ModelImpl();
        db = Realm.getDefaultInstance();
    }

    @Override
    public void onLoadData() {
        // Cancels the earlier query pair or a pending login, so only one pair of live lists feeds
        // the view.
        if (!subscription.isUnsubscribed()) subscription.unsubscribe();

        // Both live queries are sorted by name. zip pairs their emissions, so the view gets both
        // lists together, and again only once both tables have changed (the menu writes the
        // groups, their units and the reports in one transaction).
        if (view.getReportType() == 0) {
            // For report type 0, Realm runs both queries asynchronously, each sorted by its name
            // field.
            subscription = Observable.zip(
                    db.where(Unit.class).findAllSortedAsync("name").asObservable(),
                    db.where(Report.class).findAllSortedAsync("name").asObservable(),
                    new Func2<RealmResults<Unit>, RealmResults<Report>, Pair<RealmResults<Unit>, RealmResults<Report>>>() {
                        @Override
                        public Pair<RealmResults<Unit>, RealmResults<Report>> call(RealmResults<Unit> units, RealmResults<Report> reports) {
                            // The pair holds the live result lists themselves, not copies, so the
                            // view reads objects that stay valid only while db is open.
                            return Pair.create(units, reports);
                        }
                    })
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Pair<RealmResults<Unit>, RealmResults<Report>>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            // After onError the stream has ended, so the lists stop updating until
                            // onLoadData is called again.
                            logger.error(Log.getStackTraceString(e));
                            view.showError(e.getMessage());
                        }

                        @Override
                        public void onNext(Pair<RealmResults<Unit>, RealmResults<Report>> data) {
                            // first is the unit list and second the report list, both in name
                            // order.
                            view.showReportData(data.first, data.second);
                        }
                    });
        } else {
            // Every report type other than 0, including a negative one, takes this branch and
            // shows groups with their group report templates.
            subscription = Observable.zip(
                    db.where(Group.class).findAllSortedAsync("name").asObservable(),
                    db.where(ReportGroup.class).findAllSortedAsync("name").asObservable(),
                    new Func2<RealmResults<Group>, RealmResults<ReportGroup>, Pair<RealmResults<Group>, RealmResults<ReportGroup>>>() {
                        @Override
                        public Pair<RealmResults<Group>, RealmResults<ReportGroup>> call(RealmResults<Group> groups, RealmResults<ReportGroup> reportGroups) {
                            return Pair.create(groups, reportGroups);
                        }
                    })
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Pair<RealmResults<Group>, RealmResults<ReportGroup>>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            logger.error(Log.getStackTraceString(e));
                            view.showError(e.getMessage());
                        }

                        @Override
                        public void onNext(Pair<RealmResults<Group>, RealmResults<ReportGroup>> data) {
                            view.showReportGroupData(data.first, data.second);
                        }
                    });
        }
    }

    @Override
    public void onRestoreSession() {
        // Shares the subscription with the data query, so restoring a session stops live updates
        // of the lists.
        if (!subscription.isUnsubscribed()) subscription.unsubscribe();

        // Sends the view's credentials to the server on an io thread. The session comes back on
        // the main thread.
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
                        // The session goes only to the view. Nothing here saves it or calls
                        // onLoadData again, so the lists must be requested anew.
                        view.showRestoreSession(data);
                    }
                });
    }

    /**
     * Call this last: afterwards the Realm is closed, and a later onLoadData would query a closed
     * instance, which Realm rejects with an exception.
     */
    @Override
    public void onStop() {
        if (!subscription.isUnsubscribed()) subscription.unsubscribe();
        // Unsubscribe first, so no live-results callback touches a closed Realm.
        if (!db.isClosed()) db.close();
    }
}
